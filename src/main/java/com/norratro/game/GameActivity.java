package com.norratro.game;

/**
 * The game's activity that Android launches; the plug-in's commands and SDK hand-over are all in
 * UnityPluginActivity.
 */
public class GameActivity extends UnityPluginActivity {
}
