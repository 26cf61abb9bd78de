/*
 * Lays out a grid of image thumbnails inside a RelativeLayout, placing each child at an absolute
 * top-left margin computed from its index and the column count. setImages shows a chat message's
 * attachments and opens a full-screen viewer on click, while startEditImages shows editable
 * attachments with a GIF badge and an optional trailing edit button. Both entry points first
 * detach all children into a shared pool of ImageViews and then draw views back out of it, so
 * views are reused across calls and must be reset before use. startEditImages derives its cell
 * size from totalWidth, so setParams must be called before it.
 */
package com.mi.suliao.business.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.ImageViewAndDownloadActivity;
import com.mi.suliao.business.adapter.ListImageViewDataApapter;
import com.mi.suliao.business.common.MessageType;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.CommonUtils;
import com.mi.suliao.business.utils.DisplayUtils;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultiImageView extends RelativeLayout {
    /**
     * Pool of detached ImageViews; init methods append to it and getImageView takes from the
     * front, creating a new view only when the pool is empty.
     */
    private LinkedList<ImageView> mImageViewCache = new LinkedList<ImageView>();

    /**
     * Item size and margins, from XML attributes or the setters; only setImages uses them,
     * startEditImages computes its own square cell size.
     */
    private int mImageViewWidth;
    private int mImageViewHeight;
    private int mColumnHorizontalMargin;
    private int mColumnVerticalMargin;
    private int mColumnCount = DEFAULT_COLUMN_COUNT; // 每行展示3张图片
    private static final int DEFAULT_COLUMN_COUNT = 3;

    // 左右两边图片之间的间距
    private static final int COLUMN_SEPRATE_DIP = 2;
    /**
     * Gap between cells in startEditImages, converted to pixels once when the class is
     * initialised.
     */
    private static final int COLUMN_SEPRATE_PX = DisplayUtils.dip2px(COLUMN_SEPRATE_DIP);

    /**
     * Set through setParams; of these only totalWidth is read here, in startEditImages.
     */
    private int totalWidth;
    private int longPx;
    private int shortPx;
    private boolean fillWidth;
    /**
     * Size of the GIF badge that is pinned to the bottom-right corner of a GIF thumbnail.
     */
    private final int GIF_WIDTH = DisplayUtils.dip2px(29);
    private final int GIF_HEIGHT = DisplayUtils.dip2px(16);

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Missing attributes fall back to three columns and zero sizes and margins; the TypedArray
        // is recycled once all values are read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultiImageView);
        mColumnCount = ta.getInteger(R.styleable.MultiImageView_columnCount, DEFAULT_COLUMN_COUNT);
        mImageViewWidth = ta.getDimensionPixelSize(R.styleable.MultiImageView_itemWidth, 0);
        mImageViewHeight = ta.getDimensionPixelSize(R.styleable.MultiImageView_itemHeight, 0);
        mColumnHorizontalMargin = ta.getDimensionPixelSize(R.styleable.MultiImageView_itemHorizontalMargin, 0);
        mColumnVerticalMargin = ta.getDimensionPixelSize(R.styleable.MultiImageView_itemVerticalMargin, 0);
        ta.recycle();
    }

    public void setParams(int totalWidth, int longPx, int shortPx, boolean fillWidth) {
        this.totalWidth = totalWidth;
        this.longPx = longPx;
        this.shortPx = shortPx;
        this.fillWidth = fillWidth;
    }

    public void setImageViewWidth(int width) {
        mImageViewWidth = width;
    }

    public void setImageViewHeight(int height) {
        mImageViewHeight = height;
    }

    public void setHorizontalColumnMargin(int margin) {
        mColumnHorizontalMargin = margin;
    }

    public void setVerticalMargin(int margin) {
        mColumnVerticalMargin = margin;
    }

    public void setColumnCount(int count) {
        mColumnCount = count;
    }

    @Override
    protected void finalize() throws Throwable {
        mImageViewCache.clear();
        super.finalize();
    }

    /**
     * Each attachment gets one view. For example, with 3 columns, item width 100 and horizontal
     * margin 4, attachment 4 lands in column 1, row 1, at marginLeft 104 and marginTop itemHeight
     * plus the vertical margin.
     */
    public void setImages(ImageWorker imageWork, ChatMessage msg, List<ChatMessage> msgList) {
        // Must run before getImageView so the previous message's views have their loads cancelled
        // and are back in the pool.
        init();
        List<Attachment> imageAtts = msg.getContents();
        if (imageAtts != null) {
            for (int i = 0; i < imageAtts.size(); i++) {
                ImageView iv = getImageView();
                iv.setVisibility(VISIBLE);
                // A recycled view keeps its old LayoutParams, which are updated in place; a new
                // view has none yet.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(mImageViewWidth, mImageViewHeight);
                } else {
                    params.width = mImageViewWidth;
                    params.height = mImageViewHeight;
                }
                int marginLeft = (i % mColumnCount) * (mImageViewWidth + mColumnHorizontalMargin);
                int marginTop = (i / mColumnCount) * (mImageViewHeight + mColumnVerticalMargin);
                params.setMargins(marginLeft, marginTop, 0, 0);
                iv.setLayoutParams(params);
                addView(iv);
                // Loading starts after the view is attached and sized, so the click listener set
                // here replaces the null one set by getImageView.
                setImageView(imageAtts.get(i), iv, imageWork, msg, msgList);
            }
        }
    }

    /**
     * Pending loads are cancelled first so a slow load for an earlier message cannot land on a
     * view that is about to be reused. Every child is hidden, but only ImageViews go back to the
     * pool.
     */
    private void init() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof ImageView) {
                ImageView image = (ImageView) view;
                if (image != null) {
                    ImageWorker.cancelWork(image);
                }
                mImageViewCache.add((ImageView) view);
            }
            view.setVisibility(GONE);
        }
        removeAllViews();
    }

    private ImageView getImageView() {
        ImageView iv;
        if (mImageViewCache.size() > 0) {
            iv = mImageViewCache.remove();
            // Clearing the bitmap and background stops a reused view from briefly showing an
            // earlier image.
            iv.setImageBitmap(null);
            iv.setBackgroundDrawable(null);
        } else {
            iv = new ImageView(getContext());
        }
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Listeners are cleared here; each caller installs its own afterwards.
        iv.setOnClickListener(null);
        return iv;
    }

    private void setImageView(Attachment content, ImageView iv, ImageWorker imageWorker, final ChatMessage msg,
            final List<ChatMessage> msgList) {
        if (content != null) {
            // A local file is used when the path is non-empty and exists; otherwise the image is
            // fetched over HTTP, keyed by the message id.
            if (!TextUtils.isEmpty(content.localPath) && new File(content.localPath).exists()) {
                // The view may not be measured yet, so the next lines set width and height to the
                // configured item size.
                ComposeFileImage img = new ComposeFileImage(content.localPath, iv.getMeasuredWidth(),
                        iv.getMeasuredHeight(), content.url);
                img.width = mImageViewWidth;
                img.height = mImageViewHeight;
                imageWorker.loadImage(img, iv);
            } else {
                ComposeHttpImage hi = new ComposeHttpImage(content, msg.getMsgId());
                hi.width = mImageViewWidth;
                hi.height = mImageViewHeight;
                hi.getFromHttp = true;
                hi.setNeedResetParam(false);
                imageWorker.loadImage(hi, iv);
            }
        }
        // The listener is installed even when content is null.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.D2_BTN_PIC, 1L);

                // The viewer receives only image messages, and its start index is msg's position
                // within that filtered list; indexOf gives -1 if msg is not among them.
                List<ChatMessage> messageList = new ArrayList<ChatMessage>();
                for (ChatMessage message : msgList) {
                    if (MessageType.isImage(message.getMsgType())) {
                        messageList.add(message);
                    }
                }
                ListImageViewDataApapter adapter = new ListImageViewDataApapter(messageList, messageList.indexOf(msg));
                Intent open = new Intent(getContext(), ImageViewAndDownloadActivity.class);
                open.putExtra("ext_data_adapter", adapter);
                open.putExtra("extra_source", 2);
                getContext().startActivity(open);
            }
        });
    }

    /**
     * Cells are square. For example, with totalWidth 300, a 4 px gap and 3 columns, each cell is
     * (300 - 4*2) / 3 = 97 px.
     */
    public void startEditImages(List<Attachment> images, ImageWorker imageWork,
            android.view.View.OnClickListener itemClickListener, android.view.View.OnClickListener editClickListener,
            boolean showEdit) {
        init(images == null ? 0 : images.size());
        int imageWidth = (totalWidth - COLUMN_SEPRATE_PX * (mColumnCount - 1)) / mColumnCount;
        int imageHeight = imageWidth;
        int index = 0;
        if (images != null) {
            for (final Attachment att : images) {
                final View multiGraphView = getImageView();
                multiGraphView.setVisibility(VISIBLE);
                // This background shows behind the placeholder until loading completes; the
                // completion listeners set it again.
                multiGraphView.setBackgroundColor(getResources().getColor(R.color.holo_blue_white));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) multiGraphView.getLayoutParams();
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                } else {
                    params.width = imageWidth;
                    params.height = imageHeight;
                }

                // With a 97 px cell and a 4 px gap, index 4 sits at column 1, row 1, which is
                // marginLeft 101 and marginTop 101.
                int marginLeft = (index % mColumnCount) * (COLUMN_SEPRATE_PX + imageWidth);
                int marginTop = (index / mColumnCount) * (COLUMN_SEPRATE_PX + imageHeight);
                params.setMargins(marginLeft, marginTop, 0, 0);
                multiGraphView.setLayoutParams(params);
                addView(multiGraphView);

                final ImageView photoIv = (ImageView) multiGraphView;
                boolean isGIF = false;
                // The MIME type is mapped to a message type, and type 5 is treated as GIF here.
                if (AttachmentUtils.getMessageTypeFromMimeType(att.mimeType) == 5) {
                    isGIF = true;
                }
                final Bitmap defaultBM = getDefaultBitmap(getContext(), isGIF);
                if (isGIF) {
                    // The badge also comes from the pool, so the next init call returns it there.
                    // It is added after the photo so it is drawn on top.
                    ImageView gifBtn = getImageView();
                    gifBtn.setClickable(false);
                    gifBtn.setVisibility(VISIBLE);
                    gifBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    gifBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.gif_button_tag));
                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(GIF_WIDTH, GIF_HEIGHT);
                    // Offsetting by the cell size minus the badge size lines up the badge's right
                    // and bottom edges with the cell's.
                    para.setMargins(imageWidth - GIF_WIDTH + marginLeft, imageHeight - GIF_HEIGHT + marginTop, 0, 0);
                    gifBtn.setLayoutParams(para);
                    addView(gifBtn);
                }

                // CENTER_INSIDE keeps the placeholder bitmap uncropped; both completion listeners
                // switch to CENTER_CROP once the real image arrives.
                photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                String filePath = att.localPath;
                // isFile requires a regular file, so a directory path falls through to the HTTP
                // branch.
                if (!TextUtils.isEmpty(filePath) && new File(filePath).isFile()) {
                    ThumbnailImage image = new ThumbnailImage(filePath, 150, 150);
                    image.setCompletedListener(new ThumbnailImage.CompletedListener() {
                        @Override
                        public void onComplete(ImageView imageView, Bitmap bitmap) {
                            multiGraphView.setBackgroundColor(getResources().getColor(R.color.holo_blue_white));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                    image.loadingImage = defaultBM;
                    imageWork.loadImage(image, photoIv);
                } else {
                    // Remote images are requested at a 150 px target, the same size as the local
                    // thumbnail.
                    HttpImage image = new HttpImage(CommonUtils.getImageAutoScaleSize(att.url, 150), att.url);
                    image.height = 150;
                    image.width = 150;
                    image.setDownloadCompletedListener(new HttpImage.DownloadCompletedListener() {
                        @Override
                        public void onComplete(ImageView imageView, Bitmap bitmap) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            multiGraphView.setBackgroundColor(getResources().getColor(R.color.holo_blue_white));
                        }
                    });
                    imageWork.loadImage(image, photoIv);
                }

                // The tag carries the position, so itemClickListener can tell which image was
                // tapped from view.getTag().
                multiGraphView.setTag(index);
                multiGraphView.setOnClickListener(itemClickListener);
                index++;
            }
        }

        // The edit button fills the next free cell; with 3 images and 3 columns, index is 3, which
        // puts it in the first cell of the second row.
        if (showEdit) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            int marginLeft = (index % mColumnCount) * (COLUMN_SEPRATE_PX + imageWidth);
            int marginTop = (index / mColumnCount) * (COLUMN_SEPRATE_PX + imageHeight);
            params.setMargins(marginLeft, marginTop, 0, 0);

            final ImageView editBtn = getImageView();
            editBtn.setVisibility(VISIBLE);
            editBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A recycled view may still carry an index tag, so the tag is nulled to keep the
            // button distinct from image cells.
            editBtn.setTag(null);
            editBtn.setLayoutParams(params);
            editBtn.setOnClickListener(editClickListener);

            editBtn.setImageDrawable(getResources().getDrawable(R.drawable.replace_music));
            addView(editBtn);
        }
    }

    /**
     * Same teardown as init(), but it walks the children from last to first; imageCount is not
     * read.
     */
    private void init(int imageCount) {
        int childCount = getChildCount();
        for (int i = childCount; i > 0; i--) {
            View view = getChildAt(i - 1);
            if (view instanceof ImageView) {
                ImageView image = (ImageView) view;
                if (image != null) {
                    ImageWorker.cancelWork(image);
                }
                mImageViewCache.add((ImageView) view);
            }
            view.setVisibility(GONE);
        }
        removeAllViews();
    }

    /**
     * Returns the shared default background bitmap whatever isGIF is; startEditImages uses it as
     * the loading placeholder for local thumbnails.
     */
    public static Bitmap getDefaultBitmap(Context context, boolean isGIF) {
        return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_background)).getBitmap();
    }
}
