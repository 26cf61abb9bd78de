package com.mi.suliao;

public final class R {

    public static final class styleable {
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #ArcProgressView_arc_color com.mi.suliao:arc_color}</code></td><td></td></tr>
         * <tr><td><code>{@link #ArcProgressView_circle_color com.mi.suliao:circle_color}</code></td><td></td></tr>
         * </table>
         *
         * @see #ArcProgressView_arc_color
         * @see #ArcProgressView_circle_color
         */
        public static final int[] ArcProgressView = {
                0x7f010000, 0x7f010001
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#arc_color}
         * attribute's value can be found in the {@link #ArcProgressView} array.
         *
         * @attr name com.mi.suliao:arc_color
         */
        public static final int ArcProgressView_arc_color = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#circle_color}
         * attribute's value can be found in the {@link #ArcProgressView} array.
         *
         * @attr name com.mi.suliao:circle_color
         */
        public static final int ArcProgressView_circle_color = 0;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #BottomButton_button_position com.mi.suliao:button_position}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomButton_button_style com.mi.suliao:button_style}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomButton_button_text_style com.mi.suliao:button_text_style}</code></td><td></td></tr>
         * </table>
         *
         * @see #BottomButton_button_position
         * @see #BottomButton_button_style
         * @see #BottomButton_button_text_style
         */
        public static final int[] BottomButton = {
                0x7f010002, 0x7f010003, 0x7f010004
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#button_position}
         * attribute's value can be found in the {@link #BottomButton} array.
         * @attr name com.mi.suliao:button_position
         */
        public static final int BottomButton_button_position = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#button_style}
         * attribute's value can be found in the {@link #BottomButton} array.
         * @attr name com.mi.suliao:button_style
         */
        public static final int BottomButton_button_style = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#button_text_style}
         * attribute's value can be found in the {@link #BottomButton} array.
         * @attr name com.mi.suliao:button_text_style
         */
        public static final int BottomButton_button_text_style = 2;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #BottomOperationView_first_dd_bg com.mi.suliao:first_dd_bg}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_first_dd_icon_src com.mi.suliao:first_dd_icon_src}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_first_dd_name_text com.mi.suliao:first_dd_name_text}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_first_dd_tag com.mi.suliao:first_dd_tag}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_fourth_dd_bg com.mi.suliao:fourth_dd_bg}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_fourth_dd_icon_src com.mi.suliao:fourth_dd_icon_src}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_fourth_dd_name_text com.mi.suliao:fourth_dd_name_text}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_fourth_dd_tag com.mi.suliao:fourth_dd_tag}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_second_dd_bg com.mi.suliao:second_dd_bg}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_second_dd_icon_src com.mi.suliao:second_dd_icon_src}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_second_dd_name_text com.mi.suliao:second_dd_name_text}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_second_dd_tag com.mi.suliao:second_dd_tag}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_third_dd_bg com.mi.suliao:third_dd_bg}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_third_dd_icon_src com.mi.suliao:third_dd_icon_src}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_third_dd_name_text com.mi.suliao:third_dd_name_text}</code></td><td></td></tr>
         * <tr><td><code>{@link #BottomOperationView_third_dd_tag com.mi.suliao:third_dd_tag}</code></td><td></td></tr>
         * </table>
         *
         * @see #BottomOperationView_first_dd_bg
         * @see #BottomOperationView_first_dd_icon_src
         * @see #BottomOperationView_first_dd_name_text
         * @see #BottomOperationView_first_dd_tag
         * @see #BottomOperationView_fourth_dd_bg
         * @see #BottomOperationView_fourth_dd_icon_src
         * @see #BottomOperationView_fourth_dd_name_text
         * @see #BottomOperationView_fourth_dd_tag
         * @see #BottomOperationView_second_dd_bg
         * @see #BottomOperationView_second_dd_icon_src
         * @see #BottomOperationView_second_dd_name_text
         * @see #BottomOperationView_second_dd_tag
         * @see #BottomOperationView_third_dd_bg
         * @see #BottomOperationView_third_dd_icon_src
         * @see #BottomOperationView_third_dd_name_text
         * @see #BottomOperationView_third_dd_tag
         */
        public static final int[] BottomOperationView = {
                0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
                0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
                0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
                0x7f010014
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#first_dd_bg}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:first_dd_bg
         */
        public static final int BottomOperationView_first_dd_bg = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#first_dd_icon_src}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:first_dd_icon_src
         */
        public static final int BottomOperationView_first_dd_icon_src = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#first_dd_name_text}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:first_dd_name_text
         */
        public static final int BottomOperationView_first_dd_name_text = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#first_dd_tag}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:first_dd_tag
         */
        public static final int BottomOperationView_first_dd_tag = 3;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#fourth_dd_bg}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:fourth_dd_bg
         */
        public static final int BottomOperationView_fourth_dd_bg = 12;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#fourth_dd_icon_src}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:fourth_dd_icon_src
         */
        public static final int BottomOperationView_fourth_dd_icon_src = 13;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#fourth_dd_name_text}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:fourth_dd_name_text
         */
        public static final int BottomOperationView_fourth_dd_name_text = 14;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#fourth_dd_tag}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:fourth_dd_tag
         */
        public static final int BottomOperationView_fourth_dd_tag = 15;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#second_dd_bg}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:second_dd_bg
         */
        public static final int BottomOperationView_second_dd_bg = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#second_dd_icon_src}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:second_dd_icon_src
         */
        public static final int BottomOperationView_second_dd_icon_src = 5;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#second_dd_name_text}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:second_dd_name_text
         */
        public static final int BottomOperationView_second_dd_name_text = 6;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#second_dd_tag}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:second_dd_tag
         */
        public static final int BottomOperationView_second_dd_tag = 7;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#third_dd_bg}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:third_dd_bg
         */
        public static final int BottomOperationView_third_dd_bg = 8;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#third_dd_icon_src}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:third_dd_icon_src
         */
        public static final int BottomOperationView_third_dd_icon_src = 9;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#third_dd_name_text}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:third_dd_name_text
         */
        public static final int BottomOperationView_third_dd_name_text = 10;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#third_dd_tag}
         * attribute's value can be found in the {@link #BottomOperationView} array.
         * @attr name com.mi.suliao:third_dd_tag
         */
        public static final int BottomOperationView_third_dd_tag = 11;
        public static final int[] CircleImageView = {
                0x7f010015
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#radiusColor}
         * attribute's value can be found in the {@link #CircleImageView} array.
         *
         * @attr name com.mi.suliao:radiusColor
         */
        public static final int CircleImageView_radiusColor = 0;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #DouDouView_dd_icon_bg com.mi.suliao:dd_icon_bg}</code></td><td></td></tr>
         * <tr><td><code>{@link #DouDouView_dd_icon_spacing com.mi.suliao:dd_icon_spacing}</code></td><td></td></tr>
         * <tr><td><code>{@link #DouDouView_dd_icon_src com.mi.suliao:dd_icon_src}</code></td><td></td></tr>
         * <tr><td><code>{@link #DouDouView_dd_name_spacing com.mi.suliao:dd_name_spacing}</code></td><td></td></tr>
         * <tr><td><code>{@link #DouDouView_dd_name_text com.mi.suliao:dd_name_text}</code></td><td></td></tr>
         * </table>
         *
         * @see #DouDouView_dd_icon_bg
         * @see #DouDouView_dd_icon_spacing
         * @see #DouDouView_dd_icon_src
         * @see #DouDouView_dd_name_spacing
         * @see #DouDouView_dd_name_text
         */
        public static final int[] DouDouView = {
                0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#dd_icon_bg}
         * attribute's value can be found in the {@link #DouDouView} array.
         * @attr name com.mi.suliao:dd_icon_bg
         */
        public static final int DouDouView_dd_icon_bg = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#dd_icon_spacing}
         * attribute's value can be found in the {@link #DouDouView} array.
         * @attr name com.mi.suliao:dd_icon_spacing
         */
        public static final int DouDouView_dd_icon_spacing = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#dd_icon_src}
         * attribute's value can be found in the {@link #DouDouView} array.
         * @attr name com.mi.suliao:dd_icon_src
         */
        public static final int DouDouView_dd_icon_src = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#dd_name_spacing}
         * attribute's value can be found in the {@link #DouDouView} array.
         * @attr name com.mi.suliao:dd_name_spacing
         */
        public static final int DouDouView_dd_name_spacing = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#dd_name_text}
         * attribute's value can be found in the {@link #DouDouView} array.
         * @attr name com.mi.suliao:dd_name_text
         */
        public static final int DouDouView_dd_name_text = 3;
        public static final int[] MultiImageView = {
                0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#columnCount}
         * attribute's value can be found in the {@link #MultiImageView} array.
         * @attr name com.mi.suliao:columnCount
         */
        public static final int MultiImageView_columnCount = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#columnHorizontalMargin}
         * attribute's value can be found in the {@link #MultiImageView} array.
         * @attr name com.mi.suliao:columnHorizontalMargin
         */
        public static final int MultiImageView_columnHorizontalMargin = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#columnVerticalMargin}
         * attribute's value can be found in the {@link #MultiImageView} array.
         * @attr name com.mi.suliao:columnVerticalMargin
         */
        public static final int MultiImageView_columnVerticalMargin = 3;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#imageViewHeight}
         * attribute's value can be found in the {@link #MultiImageView} array.
         * @attr name com.mi.suliao:imageViewHeight
         */
        public static final int MultiImageView_imageViewHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#imageViewWidth}
         * attribute's value can be found in the {@link #MultiImageView} array.
         * @attr name com.mi.suliao:imageViewWidth
         */
        public static final int MultiImageView_imageViewWidth = 0;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_dragView com.mi.suliao:dragView}</code></td><td></td></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_fadeColor com.mi.suliao:fadeColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_flingVelocity com.mi.suliao:flingVelocity}</code></td><td></td></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_overlay com.mi.suliao:overlay}</code></td><td></td></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_panelHeight com.mi.suliao:panelHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_paralaxOffset com.mi.suliao:paralaxOffset}</code></td><td></td></tr>
         * <tr><td><code>{@link #SlidingUpPanelLayout_shadowHeight com.mi.suliao:shadowHeight}</code></td><td></td></tr>
         * </table>
         *
         * @see #SlidingUpPanelLayout_dragView
         * @see #SlidingUpPanelLayout_fadeColor
         * @see #SlidingUpPanelLayout_flingVelocity
         * @see #SlidingUpPanelLayout_overlay
         * @see #SlidingUpPanelLayout_panelHeight
         * @see #SlidingUpPanelLayout_paralaxOffset
         * @see #SlidingUpPanelLayout_shadowHeight
         */
        public static final int[] SlidingUpPanelLayout = {
                0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
                0x7f010025, 0x7f010026
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#dragView}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:dragView
         */
        public static final int SlidingUpPanelLayout_dragView = 5;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#fadeColor}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:fadeColor
         */
        public static final int SlidingUpPanelLayout_fadeColor = 3;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#flingVelocity}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:flingVelocity
         */
        public static final int SlidingUpPanelLayout_flingVelocity = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#overlay}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:overlay
         */
        public static final int SlidingUpPanelLayout_overlay = 6;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#panelHeight}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:panelHeight
         */
        public static final int SlidingUpPanelLayout_panelHeight = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#paralaxOffset}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:paralaxOffset
         */
        public static final int SlidingUpPanelLayout_paralaxOffset = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#shadowHeight}
         * attribute's value can be found in the {@link #SlidingUpPanelLayout} array.
         * @attr name com.mi.suliao:shadowHeight
         */
        public static final int SlidingUpPanelLayout_shadowHeight = 1;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwitchButton_switchMinWidth com.mi.suliao:switchMinWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_switchPadding com.mi.suliao:switchPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_switchTextAppearance com.mi.suliao:switchTextAppearance}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_textOff com.mi.suliao:textOff}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_textOn com.mi.suliao:textOn}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_thumb com.mi.suliao:thumb}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_thumbTextPadding com.mi.suliao:thumbTextPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwitchButton_track com.mi.suliao:track}</code></td><td></td></tr>
         * </table>
         *
         * @see #SwitchButton_switchMinWidth
         * @see #SwitchButton_switchPadding
         * @see #SwitchButton_switchTextAppearance
         * @see #SwitchButton_textOff
         * @see #SwitchButton_textOn
         * @see #SwitchButton_thumb
         * @see #SwitchButton_thumbTextPadding
         * @see #SwitchButton_track
         */
        public static final int[] SwitchButton = {
                0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
                0x7f01002c, 0x7f01002d, 0x7f01002e
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchMinWidth}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:switchMinWidth
         */
        public static final int SwitchButton_switchMinWidth = 6;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchPadding}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:switchPadding
         */
        public static final int SwitchButton_switchPadding = 7;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchTextAppearance}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:switchTextAppearance
         */
        public static final int SwitchButton_switchTextAppearance = 5;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#textOff}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:textOff
         */
        public static final int SwitchButton_textOff = 3;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#textOn}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:textOn
         */
        public static final int SwitchButton_textOn = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#thumb}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:thumb
         */
        public static final int SwitchButton_thumb = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#thumbTextPadding}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:thumbTextPadding
         */
        public static final int SwitchButton_thumbTextPadding = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#track}
         * attribute's value can be found in the {@link #SwitchButton} array.
         * @attr name com.mi.suliao:track
         */
        public static final int SwitchButton_track = 1;
        public static final int[] Switch_Style = {
                0x7f01002f
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchStyle}
         * attribute's value can be found in the {@link #Switch_Style} array.
         *
         * @attr name com.mi.suliao:switchStyle
         */
        public static final int Switch_Style_switchStyle = 0;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #TextAppearance_switchTextColor com.mi.suliao:switchTextColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_switchTextSize com.mi.suliao:switchTextSize}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_switchTextStyle com.mi.suliao:switchTextStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_switchTypeface com.mi.suliao:switchTypeface}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_textAllCaps com.mi.suliao:textAllCaps}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_textColorHighlight com.mi.suliao:textColorHighlight}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_textColorHint com.mi.suliao:textColorHint}</code></td><td></td></tr>
         * <tr><td><code>{@link #TextAppearance_textColorLink com.mi.suliao:textColorLink}</code></td><td></td></tr>
         * </table>
         *
         * @see #TextAppearance_switchTextColor
         * @see #TextAppearance_switchTextSize
         * @see #TextAppearance_switchTextStyle
         * @see #TextAppearance_switchTypeface
         * @see #TextAppearance_textAllCaps
         * @see #TextAppearance_textColorHighlight
         * @see #TextAppearance_textColorHint
         * @see #TextAppearance_textColorLink
         */
        public static final int[] TextAppearance = {
                0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034,
                0x7f010035, 0x7f010036, 0x7f010037
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchTextColor}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:switchTextColor
         */
        public static final int TextAppearance_switchTextColor = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchTextSize}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:switchTextSize
         */
        public static final int TextAppearance_switchTextSize = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchTextStyle}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:switchTextStyle
         */
        public static final int TextAppearance_switchTextStyle = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#switchTypeface}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:switchTypeface
         */
        public static final int TextAppearance_switchTypeface = 3;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#textAllCaps}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:textAllCaps
         */
        public static final int TextAppearance_textAllCaps = 7;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#textColorHighlight}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:textColorHighlight
         */
        public static final int TextAppearance_textColorHighlight = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#textColorHint}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:textColorHint
         */
        public static final int TextAppearance_textColorHint = 5;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#textColorLink}
         * attribute's value can be found in the {@link #TextAppearance} array.
         * @attr name com.mi.suliao:textColorLink
         */
        public static final int TextAppearance_textColorLink = 6;
        public static final int[] TintableImageView = {
                0x7f010038
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#tint}
         * attribute's value can be found in the {@link #TintableImageView} array.
         *
         * @attr name com.mi.suliao:tint
         */
        public static final int TintableImageView_tint = 0;
        /**
         * <p>Includes the following attributes:</p>
         * <p/>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #TopButton_button_type com.mi.suliao:button_type}</code></td><td></td></tr>
         * <tr><td><code>{@link #TopButton_width_wrap_content com.mi.suliao:width_wrap_content}</code></td><td></td></tr>
         * </table>
         *
         * @see #TopButton_button_type
         * @see #TopButton_width_wrap_content
         */
        public static final int[] TopButton = {
                0x7f010039, 0x7f01003a
        };
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#button_type}
         * attribute's value can be found in the {@link #TopButton} array.
         *
         * @attr name com.mi.suliao:button_type
         */
        public static final int TopButton_button_type = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mi.suliao.R.attr#width_wrap_content}
         * attribute's value can be found in the {@link #TopButton} array.
         *
         * @attr name com.mi.suliao:width_wrap_content
         */
        public static final int TopButton_width_wrap_content = 1;
    }
}
