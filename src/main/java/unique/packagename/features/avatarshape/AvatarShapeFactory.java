/*
 * Deprecated factory that maps an AvatarShape.type to a new shape instance, with rectangle as the
 * default; each call builds a fresh object.
 */
package unique.packagename.features.avatarshape;

//TODO refactor this
@Deprecated()
public class AvatarShapeFactory
{
	public static AvatarShape getDefaultAvatarShape()
	{

		return getAvatarShape(AvatarShape.type.RECTANGLE);
	}

	public static AvatarShape getAvatarShape(final AvatarShape.type type)
	{
		AvatarShape shape = null;
		// A null type throws NullPointerException at the switch.
		switch (type)
		{

			case RECTANGLE:
				shape = new AvatarShapeRectangle();
				break;

			case CIRCLE:
				shape = new AvatarShapeCircle();
				break;

			default:
				break;
		}
		return shape;
	}

}
