package com.solronix.finemileagelog;

public final class R
{
  public static final class styleable
  {
    public static final int CropImageView_highlightColor = 0;

    public static final int CropImageView_showHandles = 1;

    public static final int CropImageView_showThirds = 2;

    public static final int[] CropImageView = new int[] { 2130903055, 2130903088, 2130903089 };

    public static final int CustomGauge_backColor = 0;

    public static final int CustomGauge_endValue = 1;

    public static final int CustomGauge_pointEndColor = 2;

    public static final int CustomGauge_pointSize = 3;

    public static final int CustomGauge_pointStartColor = 4;

    public static final int CustomGauge_startAngel = 5;

    public static final int CustomGauge_startValue = 6;

    public static final int CustomGauge_strokeCap = 7;

    public static final int CustomGauge_strokeColor = 8;

    public static final int CustomGauge_strokeWidth = 9;

    public static final int CustomGauge_sweepAngel = 10;

    public static final int CustomGauge_value = 11;

    public static final int[] CustomGauge = { 2130903040, 2130903045, 2130903058, 2130903059, 2130903060, 2130903090, 2130903091, 2130903092, 2130903093, 2130903094, 2130903095, 2130903099 };

    public static final int FontFamilyFont_font = 0;

    public static final int FontFamilyFont_fontStyle = 1;

    public static final int FontFamilyFont_fontWeight = 2;

    public static final int[] FontFamilyFont = { 2130903046, 2130903053, 2130903054 };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamily = { 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052 };

    public static final int LoadingImageView_circleCrop = 0;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    public static final int[] LoadingImageView = { 2130903042, 2130903056, 2130903057 };

    public static final int PullToRefresh_ptrAdapterViewBackground = 0;

    public static final int PullToRefresh_ptrAnimationStyle = 1;

    public static final int PullToRefresh_ptrDrawable = 2;

    public static final int PullToRefresh_ptrDrawableBottom = 3;

    public static final int PullToRefresh_ptrDrawableEnd = 4;

    public static final int PullToRefresh_ptrDrawableStart = 5;

    public static final int PullToRefresh_ptrDrawableTop = 6;

    public static final int PullToRefresh_ptrHeaderBackground = 7;

    public static final int PullToRefresh_ptrHeaderSubTextColor = 8;

    public static final int PullToRefresh_ptrHeaderTextAppearance = 9;

    public static final int PullToRefresh_ptrHeaderTextColor = 10;

    public static final int PullToRefresh_ptrListViewExtrasEnabled = 11;

    public static final int PullToRefresh_ptrMode = 12;

    public static final int PullToRefresh_ptrOverScroll = 13;

    public static final int PullToRefresh_ptrRefreshableViewBackground = 14;

    public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;

    public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;

    public static final int PullToRefresh_ptrShowIndicator = 17;

    public static final int PullToRefresh_ptrSubHeaderTextAppearance = 18;

    public static final int[] PullToRefresh = { 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075, 2130903076, 2130903077, 2130903078, 2130903079 };

    public static final int RegionButton_vibration = 0;

    public static final int[] RegionButton = { 2130903100 };

    public static final int ScalableLayout_scale_base_height = 0;

    public static final int ScalableLayout_scale_base_width = 1;

    public static final int ScalableLayout_scale_height = 2;

    public static final int ScalableLayout_scale_left = 3;

    public static final int ScalableLayout_scale_textsize = 4;

    public static final int ScalableLayout_scale_top = 5;

    public static final int ScalableLayout_scale_width = 6;

    public static final int ScalableLayout_textview_wrapcontent_direction = 7;

    public static final int ScalableLayout_textview_wrapcontent_movesiblings = 8;

    public static final int ScalableLayout_textview_wrapcontent_resizesurrounded = 9;

    public static final int[] ScalableLayout = { 2130903080, 2130903081, 2130903082, 2130903083, 2130903084, 2130903085, 2130903086, 2130903096, 2130903097, 2130903098 };

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;

    public static final int[] SignInButton = { 2130903041, 2130903043, 2130903087 };
  }
  
  public static final class style
  {
    public static final int AppBaseTheme = 2131623936;

    public static final int FineTheme_NoTitleBar_PreSplashWindow = 2131623937;

    public static final int TextAppearance_Compat_Notification = 2131623938;

    public static final int TextAppearance_Compat_Notification_Info = 2131623939;

    public static final int TextAppearance_Compat_Notification_Info_Media = 2131623940;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131623941;

    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131623942;

    public static final int TextAppearance_Compat_Notification_Media = 2131623943;

    public static final int TextAppearance_Compat_Notification_Time = 2131623944;

    public static final int TextAppearance_Compat_Notification_Time_Media = 2131623945;

    public static final int TextAppearance_Compat_Notification_Title = 2131623946;

    public static final int TextAppearance_Compat_Notification_Title_Media = 2131623947;

    public static final int Widget_Compat_NotificationActionContainer = 2131623948;

    public static final int Widget_Compat_NotificationActionText = 2131623949;

    public static final int check_box = 2131623950;

    public static final int check_box_setting = 2131623951;

    public static final int info_setting = 2131623952;

    public static final int info_settting_big = 2131623953;

    public static final int info_settting_name_pass = 2131623954;

    public static final int info_settting_small = 2131623955;

    public static final int setting_sub_title = 2131623956;

    public static final int title_bar = 2131623957;
  }
}
