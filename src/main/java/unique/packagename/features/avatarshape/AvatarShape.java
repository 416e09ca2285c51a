/*
 * Deprecated base for drawing an avatar bitmap into an ImageView, with separate placeholders for
 * plain contacts, group chats and conferences. Each public display method shows the bitmap through
 * displayBitmap when one is given, otherwise the matching placeholder. Each returns whether a real
 * bitmap was shown.
 */
package unique.packagename.features.avatarshape;

import android.graphics.Bitmap;
import android.widget.ImageView;

@Deprecated()
public abstract class AvatarShape
{
	public enum type
	{
		RECTANGLE,
		CIRCLE
	}

	public AvatarShape()
	{
		super();

	}

	/**
	 * Package-private, so only subclasses in this package can implement it.
	 */
	abstract void displayDefault(final ImageView imageView);

	protected abstract void displayAvatarDefaultConference(final ImageView imageView);

	protected abstract void displayAvatarDefaultGroupChat(final ImageView imageView);

	abstract void displayBitmap(final ImageView imageView, final Bitmap avatar);

	/**
	 * Returns false when the avatar is null and the placeholder was used, true otherwise; the
	 * group chat and conference variants below follow the same rule.
	 */
	public boolean displayAvatar(final ImageView imageView, final Bitmap avatar)
	{
		boolean result = true;
		if (avatar == null)
		{
			result = false;
			displayDefault(imageView);

		}
		else
		{
			displayBitmap(imageView, avatar);
		}
		return result;
	}

	public boolean displayAvatarGroupChat(final ImageView imageView, final Bitmap avatar)
	{
		boolean result = true;
		if (avatar == null)
		{
			result = false;
			displayAvatarDefaultGroupChat(imageView);

		}
		else
		{
			displayBitmap(imageView, avatar);
		}
		return result;
	}

	public boolean displayAvatarConference(final ImageView imageView, final Bitmap avatar)
	{
		boolean result = true;
		if (avatar == null)
		{
			result = false;
			displayAvatarDefaultConference(imageView);

		}
		else
		{
			displayBitmap(imageView, avatar);
		}
		return result;
	}
}
