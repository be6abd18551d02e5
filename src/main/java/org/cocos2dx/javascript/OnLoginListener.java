/*
 * Declares callbacks for signing in with an account and result map, and for signing up a user.
 */
package org.cocos2dx.javascript;

import java.util.HashMap;

public interface OnLoginListener {

	public boolean onSignin(String account, HashMap<String, Object> res);

	public boolean onSignUp(UserInfo user);

}
