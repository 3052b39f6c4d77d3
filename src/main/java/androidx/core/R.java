package androidx.core;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130968616;

    public static final int font = 2130968871;

    public static final int fontProviderAuthority = 2130968873;

    public static final int fontProviderCerts = 2130968874;

    public static final int fontProviderFetchStrategy = 2130968875;

    public static final int fontProviderFetchTimeout = 2130968876;

    public static final int fontProviderPackage = 2130968877;

    public static final int fontProviderQuery = 2130968878;

    public static final int fontStyle = 2130968879;

    public static final int fontVariationSettings = 2130968880;

    public static final int fontWeight = 2130968881;

    public static final int ttcIndex = 2130969230;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099888;

    public static final int notification_icon_bg_color = 2131099889;

    public static final int ripple_material_light = 2131099919;

    public static final int secondary_text_default_material_light = 2131099925;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165327;

    public static final int compat_button_inset_vertical_material = 2131165328;

    public static final int compat_button_padding_horizontal_material = 2131165329;

    public static final int compat_button_padding_vertical_material = 2131165330;

    public static final int compat_control_corner_material = 2131165331;

    public static final int compat_notification_large_icon_max_height = 2131165332;

    public static final int compat_notification_large_icon_max_width = 2131165333;

    public static final int notification_action_icon_size = 2131165488;

    public static final int notification_action_text_size = 2131165489;

    public static final int notification_big_circle_margin = 2131165490;

    public static final int notification_content_margin_start = 2131165491;

    public static final int notification_large_icon_height = 2131165492;

    public static final int notification_large_icon_width = 2131165493;

    public static final int notification_main_column_padding_top = 2131165494;

    public static final int notification_media_narrow_margin = 2131165495;

    public static final int notification_right_icon_size = 2131165496;

    public static final int notification_right_side_padding_top = 2131165497;

    public static final int notification_small_icon_background_padding = 2131165498;

    public static final int notification_small_icon_size_as_large = 2131165499;

    public static final int notification_subtext_size = 2131165500;

    public static final int notification_top_pad = 2131165501;

    public static final int notification_top_pad_large_text = 2131165502;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131231158;

    public static final int notification_bg = 2131231159;

    public static final int notification_bg_low = 2131231160;

    public static final int notification_bg_low_normal = 2131231161;

    public static final int notification_bg_low_pressed = 2131231162;

    public static final int notification_bg_normal = 2131231163;

    public static final int notification_bg_normal_pressed = 2131231164;

    public static final int notification_icon_background = 2131231165;

    public static final int notification_template_icon_bg = 2131231166;

    public static final int notification_template_icon_low_bg = 2131231167;

    public static final int notification_tile_bg = 2131231168;

    public static final int notify_panel_notification_icon_bg = 2131231169;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131361806;

    public static final int action_divider = 2131361808;

    public static final int action_image = 2131361809;

    public static final int action_text = 2131361815;

    public static final int actions = 2131361816;

    public static final int async = 2131361826;

    public static final int blocking = 2131361839;

    public static final int chronometer = 2131361918;

    public static final int forever = 2131362086;

    public static final int icon = 2131362097;

    public static final int icon_group = 2131362098;

    public static final int info = 2131362191;

    public static final int italic = 2131362200;

    public static final int line1 = 2131362383;

    public static final int line3 = 2131362384;

    public static final int normal = 2131362416;

    public static final int notification_background = 2131362417;

    public static final int notification_main_column = 2131362418;

    public static final int notification_main_column_container = 2131362419;

    public static final int right_icon = 2131362463;

    public static final int right_side = 2131362464;

    public static final int tag_transition_group = 2131362519;

    public static final int tag_unhandled_key_event_manager = 2131362520;

    public static final int tag_unhandled_key_listeners = 2131362521;

    public static final int text = 2131362523;

    public static final int text2 = 2131362525;

    public static final int time = 2131362539;

    public static final int title = 2131362540;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131427343;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131558570;

    public static final int notification_action_tombstone = 2131558571;

    public static final int notification_template_custom_big = 2131558578;

    public static final int notification_template_icon_group = 2131558579;

    public static final int notification_template_part_chronometer = 2131558583;

    public static final int notification_template_part_time = 2131558584;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131690191;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131755392;

    public static final int TextAppearance_Compat_Notification_Info = 2131755393;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131755395;

    public static final int TextAppearance_Compat_Notification_Time = 2131755398;

    public static final int TextAppearance_Compat_Notification_Title = 2131755400;

    public static final int Widget_Compat_NotificationActionContainer = 2131755578;

    public static final int Widget_Compat_NotificationActionText = 2131755579;

    private style() {}
  }

  public static final class styleable {
    public static final int[] ColorStateListItem = {
      16843173, 16843551, 2130968616
    };

    /**
      <p>This symbol is the offset where the {@link android.R.attr#color}
      attribute's value can be found in the {@link #ColorStateListItem} array.


      @attr name android:color
    */
    public static final int ColorStateListItem_android_color = 0;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#alpha}
      attribute's value can be found in the {@link #ColorStateListItem} array.


      @attr name br.com.torbevan.passenger.taximachine:alpha
    */
    public static final int ColorStateListItem_alpha = 2;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#alpha}
      attribute's value can be found in the {@link #ColorStateListItem} array.


      @attr name android:alpha
    */
    public static final int ColorStateListItem_android_alpha = 1;

    public static final int[] FontFamily = {
      2130968873, 2130968874, 2130968875, 2130968876,
      2130968877, 2130968878
    };

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontProviderAuthority}
      attribute's value can be found in the {@link #FontFamily} array.


      @attr name br.com.torbevan.passenger.taximachine:fontProviderAuthority
    */
    public static final int FontFamily_fontProviderAuthority = 0;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontProviderCerts}
      attribute's value can be found in the {@link #FontFamily} array.


      @attr name br.com.torbevan.passenger.taximachine:fontProviderCerts
    */
    public static final int FontFamily_fontProviderCerts = 1;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontProviderFetchStrategy}
      attribute's value can be found in the {@link #FontFamily} array.


      @attr name br.com.torbevan.passenger.taximachine:fontProviderFetchStrategy
    */
    public static final int FontFamily_fontProviderFetchStrategy = 2;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontProviderFetchTimeout}
      attribute's value can be found in the {@link #FontFamily} array.


      @attr name br.com.torbevan.passenger.taximachine:fontProviderFetchTimeout
    */
    public static final int FontFamily_fontProviderFetchTimeout = 3;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontProviderPackage}
      attribute's value can be found in the {@link #FontFamily} array.


      @attr name br.com.torbevan.passenger.taximachine:fontProviderPackage
    */
    public static final int FontFamily_fontProviderPackage = 4;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontProviderQuery}
      attribute's value can be found in the {@link #FontFamily} array.


      @attr name br.com.torbevan.passenger.taximachine:fontProviderQuery
    */
    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143,
      16844144, 2130968871, 2130968879, 2130968880,
      2130968881, 2130969230
    };

    /**
      <p>This symbol is the offset where the {@link android.R.attr#font}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name android:font
    */
    public static final int FontFamilyFont_android_font = 0;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name android:fontStyle
    */
    public static final int FontFamilyFont_android_fontStyle = 2;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name android:fontVariationSettings
    */
    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name android:fontWeight
    */
    public static final int FontFamilyFont_android_fontWeight = 1;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name android:ttcIndex
    */
    public static final int FontFamilyFont_android_ttcIndex = 3;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#font}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name br.com.torbevan.passenger.taximachine:font
    */
    public static final int FontFamilyFont_font = 5;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontStyle}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>italic</code></td><td>1</td><td></td></tr>
<tr><td><code>normal</code></td><td>0</td><td></td></tr>
</table>

      @attr name br.com.torbevan.passenger.taximachine:fontStyle
    */
    public static final int FontFamilyFont_fontStyle = 6;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontVariationSettings}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name br.com.torbevan.passenger.taximachine:fontVariationSettings
    */
    public static final int FontFamilyFont_fontVariationSettings = 7;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#fontWeight}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name br.com.torbevan.passenger.taximachine:fontWeight
    */
    public static final int FontFamilyFont_fontWeight = 8;

    /**
      <p>This symbol is the offset where the {@link br.com.torbevan.passenger.taximachine.R.attr#ttcIndex}
      attribute's value can be found in the {@link #FontFamilyFont} array.


      @attr name br.com.torbevan.passenger.taximachine:ttcIndex
    */
    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170,
      16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051
    };

    /**
      <p>This symbol is the offset where the {@link android.R.attr#centerColor}
      attribute's value can be found in the {@link #GradientColor} array.


      @attr name android:centerColor
    */
    public static final int GradientColor_android_centerColor = 7;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#centerX}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:centerX
    */
    public static final int GradientColor_android_centerX = 3;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#centerY}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:centerY
    */
    public static final int GradientColor_android_centerY = 4;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#endColor}
      attribute's value can be found in the {@link #GradientColor} array.


      @attr name android:endColor
    */
    public static final int GradientColor_android_endColor = 1;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#endX}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:endX
    */
    public static final int GradientColor_android_endX = 10;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#endY}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:endY
    */
    public static final int GradientColor_android_endY = 11;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#gradientRadius}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:gradientRadius
    */
    public static final int GradientColor_android_gradientRadius = 5;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#startColor}
      attribute's value can be found in the {@link #GradientColor} array.


      @attr name android:startColor
    */
    public static final int GradientColor_android_startColor = 0;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#startX}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:startX
    */
    public static final int GradientColor_android_startX = 8;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#startY}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>May be a floating point value, such as "<code>1.2</code>".
<p>May be a fractional value, which is a floating point number appended with
either % or %p, such as "<code>14.5%</code>".
The % suffix always means a percentage of the base size;
the optional %p suffix provides a size relative to some parent container.

      @attr name android:startY
    */
    public static final int GradientColor_android_startY = 9;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#tileMode}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>clamp</code></td><td>0</td><td></td></tr>
<tr><td><code>disabled</code></td><td>3</td><td></td></tr>
<tr><td><code>mirror</code></td><td>2</td><td></td></tr>
<tr><td><code>repeat</code></td><td>1</td><td></td></tr>
</table>

      @attr name android:tileMode
    */
    public static final int GradientColor_android_tileMode = 6;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#type}
      attribute's value can be found in the {@link #GradientColor} array.


      <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>linear</code></td><td>0</td><td></td></tr>
<tr><td><code>oval</code></td><td>3</td><td></td></tr>
<tr><td><code>radial</code></td><td>1</td><td></td></tr>
<tr><td><code>sweep</code></td><td>2</td><td></td></tr>
</table>

      @attr name android:type
    */
    public static final int GradientColor_android_type = 2;

    public static final int[] GradientColorItem = {
      16843173, 16844052
    };

    /**
      <p>This symbol is the offset where the {@link android.R.attr#color}
      attribute's value can be found in the {@link #GradientColorItem} array.


      @attr name android:color
    */
    public static final int GradientColorItem_android_color = 0;

    /**
      <p>This symbol is the offset where the {@link android.R.attr#offset}
      attribute's value can be found in the {@link #GradientColorItem} array.


      @attr name android:offset
    */
    public static final int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
