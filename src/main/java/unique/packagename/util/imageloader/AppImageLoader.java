/*
 * Extends the Universal Image Loader singleton with app-wide display presets and contact avatar
 * rendering. Photos are loaded by URI; when the URI is empty or loading fails, they are replaced
 * by a placeholder drawn from the contact's name (initials on a colored rectangle, circle or
 * heart) or by a fixed drawable. A photo shape taken from settings chooses which options builder
 * runs, and the display and synchronous paths share those builders. URIs without a scheme are
 * turned into file URIs before they reach the base loader or its caches. init must run before any
 * loading: it registers a contacts observer whose changes schedule a delayed flush of cached
 * contact photos, which the next display call carries out.
 */
package unique.packagename.util.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.DimenRes;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class AppImageLoader extends ImageLoader {

    /**
     * Prepended to a name to form the memory-cache key of a generated placeholder bitmap, keeping
     * those keys apart from image URI keys.
     */
    private final String PREFIX_PHOTO = "photo_";
    /**
     * Used both to recognise contact change notifications and as the key prefix matched when
     * cached contact photos are flushed.
     */
    private final static String CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts";

    /**
     * volatile so the double-checked lock in getInstance cannot hand another thread a reference
     * before the constructor's writes are visible to it.
     */
    private volatile static AppImageLoader instance;
    /**
     * Color strings read once from the avatar_default_colors array resource and reused for the
     * life of the process.
     */
    private static String[] sAllColors;
    /**
     * Maps a name to the random background color it first received, so the same name keeps one
     * color; a null name is a valid key.
     */
    private static HashMap<String, Integer> sHasMapColor;

    /**
     * Caches pixel sizes by dimension resource id, so getFontSize resolves each id only once.
     */
    private static HashMap<Integer, Integer> sHasMapTextSizeInitial = new HashMap<>();


    /**
     * Milliseconds to wait after a contacts change before cached contact photos are dropped.
     */
    private final static int CONTACT_PHOTO_REFRESH_DELAY = 30 * 1000;
    /**
     * Default preset: memory cache only, a grey contact icon for an empty URI, and EXIF
     * orientation applied.
     */
    public static final DisplayImageOptions OPTIONS_GLOBAL_DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.ic_contact_grey_round)
            .considerExifParams(true)
            .build();

    /**
     * RGB_565 halves memory compared with ARGB_8888 but drops alpha. IN_SAMPLE_POWER_OF_2 decodes
     * at a power-of-two downsample such as 1/2 or 1/4. The view is cleared before loading so a
     * recycled row does not briefly show its previous image.
     */
    public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();


    /**
     * Scaled exactly to the target size and kept out of the memory cache, relying on the disk
     * cache instead.
     */
    public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_THUMB = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .considerExifParams(true)
            .build();

    /**
     * Skips the memory cache and keeps the view's current image while the new one loads, unlike
     * the attachment presets above.
     */
    public static final DisplayImageOptions OPTIONS_ATTACHMENT_VIEWER = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(false)
            .build();

    public static final DisplayImageOptions OPTIONS_VIDEO_PROFILE_THUMBNAIL = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    /**
     * Rounds corners with a 30 pixel radius, applied at display time.
     */
    @Deprecated
    public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_ROUNDED = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(30))
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    public static final DisplayImageOptions OPTIONS_GALLERY = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    /**
     * Group-chat fallback: the chats drawable for an empty URI or a failed load, with nothing
     * written to disk.
     */
    public static final DisplayImageOptions OPTIONS_GC_THUMB_PHOTO = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .showImageForEmptyUri(R.drawable.chats)
            .showImageOnFail(R.drawable.chats)
            .build();

    public static final DisplayImageOptions OPTIONS_PHOTO_DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .showImageForEmptyUri(R.drawable.profile_avatar)
            .showImageOnFail(R.drawable.profile_avatar)
            .considerExifParams(true)
            .build();

    public static final DisplayImageOptions OPTIONS_THUMB_ATTACHMENT = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.background_attachments)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Neither cache is used, so each display fetches the image again; corners are rounded with a
     * 90 pixel radius, and a transparent color shows while loading.
     */
    public static final DisplayImageOptions OPTIONS_POLICY_THUMB_WALLPAPER = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(90))
            .showImageOnLoading(android.R.color.transparent)
            .showImageForEmptyUri(R.drawable.transparent_bg)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public static final DisplayImageOptions OPTIONS_DISPLAY_PLANS_IMAGE_MEDIUM = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .build();

    public static final DisplayImageOptions OPTIONS_DISPLAY_PLANS_IMAGE_BIG = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .build();


    public static final DisplayImageOptions OPTIONS_BIG_PHOTO = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .build();


    public static final DisplayImageOptions OPTIONS_BIG_PHOTO_WITH_DEFAULT = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .showImageForEmptyUri(R.drawable.ic_contact_grey_round)
            .build();

    /**
     * Like OPTIONS_GALLERY, but without disk caching and without clearing the view before loading.
     */
    public static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .considerExifParams(true)
            .build();


    /**
     * Creates the singleton lazily with double-checked locking. The unsynchronized check keeps
     * later calls lock-free, and the second check inside the lock stops two racing threads from
     * both constructing it.
     */
    public static AppImageLoader getInstance() {
        if (instance == null) {
            synchronized (AppImageLoader.class) {
                if (instance == null) {
                    instance = new AppImageLoader();
                }
            }
        }

        return instance;
    }

    private ContactsContentObserver contactsContentObserver;

    /**
     * Must be called once before any display or load, because the base loader is configured here.
     * The Handler is created on the calling thread, which therefore needs a Looper, and observer
     * callbacks run on that thread. Changes to descendant URIs of the contacts URI are not
     * reported, since descendants are not observed.
     */
    public synchronized void init(ImageLoaderConfiguration configuration, Context context) {
        super.init(configuration);
        contactsContentObserver = new ContactsContentObserver(new Handler());
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                false, contactsContentObserver);
    }

    /**
     * Loads and displays image with specified URI<br/>
     * * with TypePhoto setup in settings
     *
     * @param uri                       image URI
     * @param imageView                 image view for result bitmap
     * @param name,                     name or number can empty
     */
    public void displayPhoto(String uri, ImageView imageView, String name) {
        // A font dimension of 0 selects the default big initials size in getFontSize.
        displayPhoto(uri, imageView, name, 0);
    }

    public void displayPhoto(String uri, ImageView imageView, String name, @DimenRes int initialFontSizeDimen) {
        // The photo shape is read from settings on every call, so a changed setting takes effect
        // on the next display.
        displayPhoto(VippieApplication.getSettings().getTypePhoto(), uri, imageView, name, false, initialFontSizeDimen);
    }

    public void displayPhoto(String uri, ImageView imageView, String name, boolean isGroupChat) {
        displayPhoto(uri, imageView, name, isGroupChat, 0);
    }

    public void displayPhoto(String uri, ImageView imageView, String name, boolean isGroupChat, @DimenRes int initialFontSizeDimen) {
        displayPhoto(VippieApplication.getSettings().getTypePhoto(), uri, imageView, name, isGroupChat, initialFontSizeDimen);
    }

    /**
     * Loads and displays image with specified URI and given TypePhoto
     *
     * @param typePhoto                 type photo initial name
     * @param uri                       image URI
     * @param imageView                 image view for result bitmap
     * @param name,                     name or number can empty
     * @param initialFontSize
     */
    public void displayPhoto(TypePhoto typePhoto, String uri, ImageView imageView, String name,
                             boolean isGroupChat, @DimenRes int initialFontSize) {
        // isSync is false here, so circular shapes are applied by a displayer as the bitmap is set
        // on the view.
        DisplayImageOptions displayImageOptions = getThumbPhotoOptions(typePhoto, imageView.getContext(), name, isGroupChat, false, initialFontSize);
        displayImage(uri, imageView, displayImageOptions);
    }

    /**
     * Loads image synchronously.
     *
     * @param uri,       can be null
     * @param context
     * @param name,      name or number can empty
     */
    public Bitmap loadPhotoSync(String uri, Context context, String name) {
        // Delegates with isGroupChat set to false and a font dimension of 0, which means the
        // default size.
        return loadPhotoSync(uri, context, name, false, 0);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name, @DimenRes int initialFontSizeDimen) {
        return loadPhotoSync(VippieApplication.getSettings().getTypePhoto(), uri, context, name, false, initialFontSizeDimen);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name, boolean isGroupChat) {
        return loadPhotoSync(uri, context, name, isGroupChat, 0);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name, boolean isGroupChat, @DimenRes int initialFontSizeDimen) {
        return loadPhotoSync(VippieApplication.getSettings().getTypePhoto(), uri, context, name, isGroupChat, initialFontSizeDimen);
    }

    /**
     * Loads image synchronously.
     *
     * @param uri,       can be null
     * @param imageSize
     */
    public Bitmap loadPhotoSync(String uri, ImageSize imageSize) {
        // Bypasses the photo shape logic, so no placeholder fallback applies and null can be
        // returned.
        return loadImageSync(uri, imageSize);
    }

    public Bitmap loadPhotoSync(String uri, ImageSize imageSize, DisplayImageOptions options) {
        return loadImageSync(uri, imageSize, options);
    }


    /**
     * Loads image synchronously.
     * Falls back to a default photo bitmap when loading fails.
     *
     * @param typePhoto                 type photo initial name
     * @param uri,                      can be null
     * @param context
     * @param name,                     name or number can empty
     * @param isGroupChat
     * @param initialFontSizeDimen
     */
    public Bitmap loadPhotoSync(TypePhoto typePhoto, String uri, Context context, String name,
                                boolean isGroupChat, @DimenRes int initialFontSizeDimen) {
        // isSync is true, which selects options that shape the bitmap with a pre-processor,
        // because the caller receives the bitmap itself rather than a view.
        DisplayImageOptions displayImageOptions = getThumbPhotoOptions(typePhoto, context, name, isGroupChat, true, initialFontSizeDimen);
        Bitmap bitmap = loadImageSync(uri, displayImageOptions);
        // A null result, for example after a failed decode, is replaced by a generated
        // placeholder, so this overload hands back a bitmap.
        if (bitmap == null) {
            bitmap = getBitmaPhotoDefault(typePhoto, context, name, isGroupChat, initialFontSizeDimen);
        }
        return bitmap;
    }

    private String appendDefaultSchemaIfNeeded(String uri) {
        if (!TextUtils.isEmpty(uri) && !uri.contains("://")) {
            uri = "file://" + uri;
        }

        return uri;
    }

    @Override
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageSize targetSize, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // Runs before each display, so a pending contacts refresh is applied before the memory
        // cache is consulted for this URI.
        performRefreshIfNeeded();
        super.displayImage(appendDefaultSchemaIfNeeded(uri), imageAware, options, targetSize, listener, progressListener);
    }

    /**
     * A timestamp of 0 means no refresh is pending. Example: a contacts change at time T sets it
     * to T + 30000. A display at T + 10000 does nothing, while the first display after T + 30000
     * removes each memory-cache entry whose key starts with the contacts prefix and resets the
     * timestamp to 0. Disk cache entries stay in place.
     */
    private void performRefreshIfNeeded() {
        if (nextAllowedContactPhotosToRefreshTimestamp != 0) {
            long currentGmt = new Date().getTime();
            if (currentGmt > nextAllowedContactPhotosToRefreshTimestamp) {
                MemoryCacheUtils.removeFromCache(CONTENT_CONTACTS_URI_PREFIX, AppImageLoader.getInstance().getMemoryCache());
                nextAllowedContactPhotosToRefreshTimestamp = 0;
            }
        }
    }

    @Override
    public void loadImage(String uri, ImageSize targetImageSize, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // Applies the same schema normalization as displayImage, so both paths use identical cache
        // keys for a bare path.
        super.loadImage(appendDefaultSchemaIfNeeded(uri), targetImageSize, options, listener, progressListener);
    }

    /**
     * The URL is normalized first so the keys match those stored by displayImage and loadImage.
     * The memory removal drops each cached size variant of the URL, and the disk copy is deleted
     * too.
     */
    public void removeFromCache(String url) {
        url = appendDefaultSchemaIfNeeded(url);
        MemoryCacheUtils.removeFromCache(url, getMemoryCache());
        DiskCacheUtils.removeFromCache(url, getDiskCache());
    }

    /**
     * Configuration options for func
     * * displayPhoto,
     * * loadPhotoSync.
     */
    private DisplayImageOptions getThumbPhotoOptions(TypePhoto typePhoto, Context context, String name,
                                                     boolean isGroupChat, boolean isSync, @DimenRes int initialFontSizeDimen) {
        DisplayImageOptions displayImageOptions;

        // typePhoto must not be null, since switching on a null enum throws NullPointerException.
        // RECTANGLE and any unlisted type use the shared static presets. The other types build new
        // options on each call because their placeholder depends on the name.
        switch (typePhoto) {
            case INITIALS_RECTANGLE:
                displayImageOptions = getPhotoInitialsRectangleOptions(context, name, initialFontSizeDimen);
                break;

            case INITIALS_CIRCLE:
                displayImageOptions = getPhotoInitialsCircleOptions(context, name, isSync, initialFontSizeDimen);
                break;

            case INITIALS_HEART:
                displayImageOptions = getPhotoInitialsHeartOptions(context, name, isSync, initialFontSizeDimen);
                break;

            case CIRCLE:
                displayImageOptions = getPhotoCircleOptions(context, isGroupChat, isSync);
                break;

            case RECTANGLE:
            default:
                displayImageOptions = isGroupChat ? OPTIONS_GC_THUMB_PHOTO : OPTIONS_PHOTO_DEFAULT;
        }

        return displayImageOptions;
    }

    private DisplayImageOptions getPhotoInitialsRectangleOptions(Context context, String name, @DimenRes int initialFontSizeDimen) {
        // One placeholder serves both an empty URI and a failed load. No shaping is applied to a
        // loaded photo, so it stays rectangular.
        Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_RECTANGLE, context, name, false, initialFontSizeDimen);
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return displayImageOptions;
    }

    private DisplayImageOptions getPhotoInitialsCircleOptions(Context context, String name, boolean isSync, @DimenRes int initialFontSizeDimen) {
        // isGroupChat is passed as false, which only matters in the default branch of
        // getDrawableBackground, a branch this shape never reaches.
        Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_CIRCLE, context, name, false, initialFontSizeDimen);
        DisplayImageOptions displayImageOptions;

        if (isSync) {
            // sync loading crops the circle with a pre-processor instead of a displayer
            displayImageOptions = new DisplayImageOptions.Builder()
                    .preProcessor(new CircleBitmapProcessor())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            // Async path: CircleBitmapDisplayer crops the bitmap as it is set on the view.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new CircleBitmapDisplayer())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return displayImageOptions;
    }

    private DisplayImageOptions getPhotoCircleOptions(Context context, boolean isGroupChat, boolean isSync) {
        Drawable drawable;
        // The view fallback is the chats drawable for group chats and the grey contact icon
        // otherwise. The sync branch sets no empty-URI or fail image, so a null result there is
        // covered by loadPhotoSync's generated placeholder instead.
        if (isGroupChat) {
            drawable = context.getResources().getDrawable(R.drawable.chats);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.ic_contact_grey_round);
        }
        DisplayImageOptions displayImageOptions;

        if (isSync) {
            // sync loading crops the circle with a pre-processor instead of a displayer
            displayImageOptions = new DisplayImageOptions.Builder()
                    .preProcessor(new CircleBitmapProcessor())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new CircleBitmapDisplayer())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return displayImageOptions;
    }

    private DisplayImageOptions getPhotoInitialsHeartOptions(Context context, String name, boolean isSync, @DimenRes int initialFontSizeDimen) {
        Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_HEART, context, name, false, initialFontSizeDimen);
        DisplayImageOptions displayImageOptions;
        // Both branches install the heart pre-processor, so the heart shape is applied to loaded
        // bitmaps in sync and async loading alike.
        if (isSync) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .preProcessor(new HeartBitmapProcessor(context))
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .preProcessor(new HeartBitmapProcessor(context))
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return displayImageOptions;
    }

    private Drawable getDrawableBackground(TypePhoto typePhoto, Context context, String name, boolean isGroupChat, @DimenRes int initialFontSizeDimen) {

        Drawable drawable;
        // The name feeds both the initials text and the color lookup. RECTANGLE, CIRCLE and any
        // other type reach the default branch, which returns a fixed avatar chosen by isGroupChat.
        switch (typePhoto) {
            case INITIALS_RECTANGLE:
                drawable = TextDrawable.builder().beginConfig()
                        .fontSize(getFontSize(context, initialFontSizeDimen))
                        .endConfig()
                        .buildRect(getInitialsFromName(name), getColorBackground(context, name));

                break;

            case INITIALS_CIRCLE:
                drawable = TextDrawable.builder().beginConfig()
                        .fontSize(getFontSize(context, initialFontSizeDimen))
                        .endConfig()
                        .buildRound(getInitialsFromName(name), getColorBackground(context, name));

                break;

            case INITIALS_HEART:
                // The text layer is round with a transparent fill, so only the initials draw over
                // the heart image beneath them.
                Drawable drawableText = TextDrawable.builder().beginConfig()
                        .fontSize(getFontSize(context, initialFontSizeDimen))
                        .endConfig()
                        .buildRound(getInitialsFromName(name), context.getResources().getColor(R.color.transparent));

                Drawable drawableBacground = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_default);

                Drawable drawables[] = new Drawable[2];
                drawables[0] = drawableBacground;
                drawables[1] = drawableText;

                // LayerDrawable draws in array order, so the background image at index 0 lies
                // under the initials at index 1.
                drawable = new LayerDrawable(drawables);
                break;

            default:
                drawable = isGroupChat ? context.getResources().getDrawable(R.drawable.ic_avatar_groupchat)
                        : context.getResources().getDrawable(R.drawable.profile_avatar);
        }

        return drawable;
    }

    /**
     * Returns pixels, truncated toward zero from the float that getDimension yields; for example,
     * 22.5 becomes 22. An id of 0 stands for the big initials dimension.
     */
    private int getFontSize(Context context, @DimenRes int initialFontSizeDimen) {
        if (initialFontSizeDimen == 0) {
            initialFontSizeDimen = R.dimen.initial_font_size_big;
        }
        Integer initialFontSize;
        if (sHasMapTextSizeInitial.containsKey(initialFontSizeDimen)) {
            initialFontSize = sHasMapTextSizeInitial.get(initialFontSizeDimen);
        } else {
            initialFontSize = (int) context.getResources().getDimension(initialFontSizeDimen);
            sHasMapTextSizeInitial.put(initialFontSizeDimen, initialFontSize);
        }

        return initialFontSize;
    }

    /**
     * The map is created on first use. A name seen for the first time gets a random palette color
     * and then keeps it, so "Anna" looks the same in every list for the life of the process.
     */
    private int getColorBackground(Context context, String name) {
        if (sHasMapColor == null) {
            sHasMapColor = new HashMap<>();
        }

        Integer integerColor = sHasMapColor.get(name);
        if (integerColor == null) {
            integerColor = getRandomColor(context);
            sHasMapColor.put(name, integerColor);
        }
        return integerColor;
    }

    /**
     * Picks uniformly among the palette entries. Color.parseColor throws IllegalArgumentException
     * for a string it cannot parse, and an empty palette makes nextInt throw.
     */
    private int getRandomColor(Context context) {
        String[] allColors = getAllColors(context);
        int numberRandom = new Random().nextInt(allColors.length);
        String color = allColors[numberRandom];

        return Color.parseColor(color);
    }

    private String[] getAllColors(Context context) {
        if (sAllColors == null) {
            sAllColors = context.getResources().getStringArray(R.array.avatar_default_colors);
        }
        return sAllColors;
    }

    /**
     * Examples: "John Smith" gives "JS" (the first character plus the character after the first
     * space). "Anna" gives "An", "A" gives "A", and "Bob " gives "Bo", since nothing follows the
     * space. Null or empty gives "".
     */
    private String getInitialsFromName(String name){
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String firstInitial;
        String secondInitial = "";
        if (name.length() > 0) {
            firstInitial = name.substring(0, 1);
        } else {
            firstInitial = "";
        }

        int index = name.indexOf(" ");
        if (index > -1 && name.length() > index + 1) {
            secondInitial = name.substring(index + 1, index + 2);
        } else if (name.length() > 1) {
            firstInitial = firstInitial + name.substring(1, 2);
        }

        return firstInitial + secondInitial;
    }


    private Bitmap getBitmaPhotoDefault(TypePhoto typePhoto, Context context, String name,
                                        boolean isGroupChat, @DimenRes int initialFontSizeDimen) {
        // The key depends only on the name, so a later call for the same name returns the bitmap
        // built first, whatever its shape, group flag or font size. A null name yields the key
        // "photo_null".
        String cacheKey = PREFIX_PHOTO + name;
        Bitmap bitmap = getMemoryCache().get(cacheKey);

        if (bitmap == null) {
            bitmap = createBitmaPhotoDefaultFromDrawableWhithoutScale(typePhoto, context, name, isGroupChat, initialFontSizeDimen);
            // Stored in the loader's own memory cache alongside loaded images, so clearing that
            // cache also discards these placeholders.
            getMemoryCache().put(cacheKey, bitmap);
        }
        return bitmap;
    }

    private Bitmap createBitmaPhotoDefaultFromDrawableWhithoutScale(TypePhoto typePhoto, Context context,
                                                                    String name, boolean isGroupChat,
                                                                    @DimenRes int initialFontSizeDimen) {
        Drawable drawable = getDrawableBackground(typePhoto, context, name, isGroupChat, initialFontSizeDimen);

        // Bitmap.createBitmap throws unless both sizes are positive, so a drawable without an
        // intrinsic size is drawn at the launcher's large icon size.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = height = getSizeIcon(context);
        }
        // ARGB_8888 keeps alpha, so the area outside a round or heart shape stays transparent.
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);

        // Bounds must be set before draw, since a drawable paints into its bounds. The bitmap
        // matches the drawable's own size, so nothing is scaled.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    private Bitmap createBitmaPhotoDefaultFromDrawable(TypePhoto typePhoto, Context context,
                                                       String name, boolean isGroupChat,
                                                       @DimenRes int initialFontSizeDimen) {
        // Unlike the variant above, this stretches every drawable to a square of the launcher's
        // large icon size.
        int sizePixel = getSizeIcon(context);
        Drawable drawable = getDrawableBackground(typePhoto, context, name, isGroupChat, initialFontSizeDimen);

        Bitmap mutableBitmap = Bitmap.createBitmap(sizePixel, sizePixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);

        drawable.setBounds(0, 0, sizePixel, sizePixel);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    protected int getSizeIcon(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the size in pixels, as ActivityManager reports it for the current display
        // density.
        return activityManager.getLauncherLargeIconSize();
    }

    /**
     * Written by the observer on the Handler's thread and read in performRefreshIfNeeded; 0 means
     * no refresh is pending.
     */
    private static long nextAllowedContactPhotosToRefreshTimestamp = 0;

    /**
     * Static nested, so it holds no reference to the loader and only touches the shared static
     * timestamp.
     */
    private static class ContactsContentObserver extends ContentObserver {
        ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Each new contacts change pushes the deadline 30 seconds past that change. A burst of
            // changes therefore leads to one flush, on the first display after the latest change
            // is 30 seconds old.
            if (uri.toString().startsWith(CONTENT_CONTACTS_URI_PREFIX)) {
                nextAllowedContactPhotosToRefreshTimestamp = new Date().getTime() + CONTACT_PHOTO_REFRESH_DELAY;
            }
        }
    }

    /**
     * Shapes the user can choose for contact photos; only the shapes based on initials have a
     * display label.
     */
    public static enum TypePhoto {
        RECTANGLE(null),
        CIRCLE(null),
        INITIALS_CIRCLE(R.string.avatar_shape_circle),
        INITIALS_RECTANGLE(R.string.avatar_shape_square),
        INITIALS_HEART(R.string.avatar_shape_heart);

        private Integer idName;

        TypePhoto(Integer idName) {
            this.idName = idName;
        }

        /**
         * Returns an empty string for RECTANGLE and CIRCLE, which have no label resource.
         */
        public String getName(Context context) {
            return idName == null ? "" : context.getString(idName);
        }
    }

    private static class CircleBitmapProcessor implements BitmapProcessor {
        @Override
        public Bitmap process(Bitmap bitmap) {
            // Null input returns null, so a failed decode passes through unchanged. Otherwise the
            // source is drawn into a new ARGB_8888 bitmap of the same size, whose alpha leaves the
            // corners outside the circle transparent.
            if (bitmap == null) {
                return null;
            } else {
                Bitmap rect = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rect);
                // A null stroke color and a zero stroke width draw the circle without a border.
                CircleBitmapDisplayer.CircleDrawable drawable = new CircleBitmapDisplayer.CircleDrawable(bitmap, null, 0);
                drawable.draw(canvas);

                return rect;
            }
        }
    }

}
