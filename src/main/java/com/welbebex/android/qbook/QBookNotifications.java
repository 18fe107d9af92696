/*
 * String constants naming notification actions and the parameter keys they carry, covering
 * playback, page changes, auto-play, menus, language and activity windows. Every action value
 * begins with "QBookNotification.action." and every parameter key with "QBookNotification.param.".
 * Listeners match these values exactly and case-sensitively.
 */
package com.welbebex.android.qbook;

public interface QBookNotifications {
  String TEXT_BLOCK_STARTS_PLAYING = "QBookNotification.action.TextBlockStartsPlaying";
  String TEXT_BLOCK_FINISHED_PLAYING = "QBookNotification.action.TextBlockFinishedPlaying";
  String PAGE_IS_CHANGING = "QBookNotification.action.PageIsChanging";

  // User Events
  String USER_TAPPED_ON_SCREEN = "QBookNotification.action.UserTappedOnScreen";
  /**
   * Values do not always mirror the constant names, so senders and receivers should compare
   * against the constants rather than retyped text.
   */
  String VIDEO_PLAYBACK_COMPLETED = "QBookNotification.action.VideoPlayerCompleted";
  String VIDEO_STOPPED = "QBookNotification.action.VideoPlayerStopped";
  String PARALLAX_MOVING = "QBookNotification.action.ParallaxMoving";
  String PAGE_CHANGED = "QBookNotification.action.PageChanged";

    String ALLOW_BACKGROUND_MUSIC_CHANGED = "QBookNotification.action.AllowBackgroundMusicChanged";

    /**
     * A parameter key, not an action, so it is read from a notification's data rather than matched
     * as an event.
     */
    String IS_ALLOW_BACKGROUND_ON = "QBookNotification.param.IsAllowBackgroundMusicOn";
  String PAGE_NUMBER = "QBookNotification.param.PageNumber";
  /**
   * The stored value must be matched character for character, so always refer to the constant.
   */
  String AUDIO_VIEW_WILL_START_PLAYING = "QBookNotification.action.AudioViewWillStartPlayinf";

  // auto play
  String AUTO_PLAY_TURNED_ON = "QBookNotification.action.AutoPlayTurnedOn";
  String AUTO_PLAY_TURNED_OFF = "QBookNotification.action.AutoPlayTurnedOff";

  // auto play parameter
  String IS_AUTO_PLAY_ON = "QBookNotification.param.IsAutoPlayOn";

  // activity window opening
  String ACTIVITY_WINDOW_WILL_OPEN = "QBookNotification.action.ActivityWindowWillOpen";
  String ACTIVITY_WINDOW_OPENED = "QBookNotification.action.ActivityWindowOpened";

  // return to home screen
  String MAIN_ACTIVITY_GO_HOME = "QBookNotification.action.MainActivityGoHome";

  String MENU_BUTTON_CLICKED = "QBookNotification.action.MenuButtonClicked";
  String CLOSE_MENU = "QBookNotification.action.CloseMenu";
  String HAMBURGER_IMAGE_CLICKED = "QBookNotification.action.HamburgerImageClicked";

  /**
   * Case-sensitive: the value's spelling differs from the constant name, so use the constant.
   */
  String CHANGE_LANGUAGE = "QBookNotification.action.Changelanguage";
}
