package org.cocos2dx.javascript;

/**
 * A user who signs up; OnLoginListener.onSignUp is handed one.
 */
public class UserInfo {
}
