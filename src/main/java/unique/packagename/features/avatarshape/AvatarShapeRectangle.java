/*
 * Rectangle avatar style: bitmaps are set directly with no cropping, and the placeholders are
 * fixed drawables. The contact and conference placeholders also paint the avatar_bg colour behind
 * the image; the group chat one sets only the drawable.
 */
package unique.packagename.features.avatarshape;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import unique.packagename.R;

public class AvatarShapeRectangle extends AvatarShape
{

	@Override
	void displayDefault(final ImageView imageView)
	{
		Context context = imageView.getContext();
		imageView.setImageResource(R.drawable.ic_contact_grey_round);
		imageView.setBackgroundColor(context.getResources().getColor(R.color.avatar_bg));
	}

	@Override
	void displayBitmap(final ImageView imageView, final Bitmap avatar)
	{
		// No reshaping; the bitmap keeps its own shape.
		imageView.setImageBitmap(avatar);
	}

	@Override
	public void displayAvatarDefaultConference(final ImageView imageView)
	{
		Context context = imageView.getContext();
		imageView.setImageResource(R.drawable.calling_conference_image);
		imageView.setBackgroundColor(context.getResources().getColor(R.color.avatar_bg));
	}

	@Override
	public void displayAvatarDefaultGroupChat(final ImageView imageView)
	{
		Context context = imageView.getContext();
		// Unlike the other placeholders this does not set the background, so a colour left on this
		// view from earlier use stays.
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_avatar_groupchat));
	}
}
