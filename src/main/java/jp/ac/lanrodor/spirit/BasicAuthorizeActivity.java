/*
 * Login screen that asks for a user ID and password. When both are non-empty, it saves them to the
 * AUTHORIZE_INFO preferences, sets RELOAD_FLAG in the TAB_RELOAD preferences and returns
 * RESULT_OK. Cancel returns RESULT_CANCELED without saving anything.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

//基本認証画面
public class BasicAuthorizeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//レイアウトの指定
		setContentView(R.layout.basic_authorize);

		//ログインボタンに対するリスナー
		final Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//ユーザID, パスワードを読み込む
				String uid = ((EditText) findViewById(R.id.uid_edit_text)).getText().toString();
				String pass = ((EditText) findViewById(R.id.pass_edit_text)).getText().toString();

				//入力が正しい場合
				if (uid != null && uid.length() > 0 && pass != null && pass.length() > 0) {
					//情報を保存
					SharedPreferences sharedPreferences =
						getSharedPreferences("AUTHORIZE_INFO", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// AuthorizationService.clearCookies empties this same AUTHORIZE_INFO file, so
					// these keys do not survive that call.
					editor.putString("UserID", uid);
					editor.putString("Password", pass);
					editor.commit();

					//タブのリロードフラグを保存
					sharedPreferences =
						getSharedPreferences("TAB_RELOAD", MODE_PRIVATE);
					editor = sharedPreferences.edit();
					// Raised only after the credentials are committed; the reload flag is kept in
					// its own preferences file.
					editor.putBoolean("RELOAD_FLAG", true);
					editor.commit();

					// The result is set after both synchronous commits, so the caller's
					// onActivityResult already sees the saved values.
					setResult(RESULT_OK);
					finish();
				}
				else {
					//メッセージを表示
					((TextView) findViewById(R.id.message_text)).setText(R.string.basicInfoRequired);
				}
			}
		});

		//キャンセルボタンのリスナー
		final Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
