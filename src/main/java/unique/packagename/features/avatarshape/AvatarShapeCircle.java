/*
 * A circular avatar style built from the AvatarShape hooks. Each of the three placeholder methods
 * pairs its image with the round avatar_bg_circle background. displayBitmap sets no background,
 * because the bitmap is clipped to a circle by its own drawable.
 */
package unique.packagename.features.avatarshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import unique.packagename.R;

/**
 * Shows the bitmap cut to a circle, and shows placeholders over a round avatar_bg background.
 */
public class AvatarShapeCircle extends AvatarShape
{

	@Override
	void displayDefault(final ImageView imageView)
	{
		imageView.setImageResource(R.drawable.ic_contact_grey_round);
		imageView.setBackgroundResource(R.drawable.avatar_bg_circle);
	}

	@Override
	void displayBitmap(final ImageView imageView, final Bitmap avatar)
	{
		Context context = imageView.getContext();
		// The drawable wraps the bitmap with the view's resources, so the density of the bitmap is
		// scaled like other drawables.
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), avatar);
		// With setCircular, the bitmap is drawn as a circle whose diameter is its shorter side, so
		// even a non-square bitmap comes out round.
		drawable.setCircular(true);
		imageView.setImageDrawable(drawable);
	}

	@Override
	public void displayAvatarDefaultConference(final ImageView imageView)
	{
		imageView.setImageResource(R.drawable.calling_conference_image);
		imageView.setBackgroundResource(R.drawable.avatar_bg_circle);
	}

	@Override
	public void displayAvatarDefaultGroupChat(final ImageView imageView)
	{
		Context context = imageView.getContext();
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_avatar_groupchat));
		imageView.setBackgroundResource(R.drawable.avatar_bg_circle);
	}
}
