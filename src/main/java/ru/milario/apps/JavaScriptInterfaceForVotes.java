/*
 * Receives page HTML from JavaScript running in a WebView, parses it into a vote page and loads
 * the result back into the same WebView, then shows the WebView and hides the progress bar.
 * processHTML is called off the UI thread, so every view change is posted through the Activity's
 * runOnUiThread. That requires the context to be an Activity.
 */
package ru.milario.apps;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ru.milario.apps.entity.Callback;
import ru.milario.apps.utils.Parser;

public class JavaScriptInterfaceForVotes
{
	private Context mContext;
	private Callback onWebpageLoadedCallback;

	private WebView voteWeb;
	private ProgressBar prgVoteLoad;
	
	final Runnable uiUpdate = new Runnable() {
        public void run() {	
		voteWeb.setVisibility(View.VISIBLE);
		prgVoteLoad.setVisibility(View.INVISIBLE);
        }
	};

	public JavaScriptInterfaceForVotes(WebView vWeb, Context context, ProgressBar pb, Callback onWebpageLoadedCallback)
	{
		voteWeb = vWeb;

		mContext = context;
		prgVoteLoad = pb;
		this.onWebpageLoadedCallback = onWebpageLoadedCallback;
	}

	@JavascriptInterface
	public void processHTML(String html)
	{
		/** Показывает в WebView загруженный HTML код страницы */
		Log.d(Const.LOG_TAG,"process html");
		String parseResult = Parser.parseVotepage(html, mContext);
		// An empty parse result with the marker present means the HTML is this class's own earlier
		// output. If it is passed back in, only the views are revealed instead of reloading it.
		if(TextUtils.isEmpty(parseResult)){
			//Страница уже обработана
			if(html.indexOf("<!-- parsed -->") > 0){
				((Activity)mContext).runOnUiThread(uiUpdate);
				return;
			}else{
				parseResult ="<b>Ошибка при загрузке</b>\n" +
						"<!-- parsed -->";

				if(this.mContext.getResources().getBoolean(R.bool.style_night)) {
					parseResult += "\n\n<style> body{background:black; color: #BDBDBD;} </style>";
				}
			}
		}

		loadData(parseResult);

		if(onWebpageLoadedCallback != null){
			onWebpageLoadedCallback.onResult(parseResult);
		}
	}

	private void loadData(final String html){
		((Activity)mContext).runOnUiThread(new Runnable()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{
				voteWeb.getSettings().setDefaultTextEncodingName("utf-8");
				voteWeb.loadDataWithBaseURL("https://www.amalgama-lab.com/song/",html,"text/html", "UTF-8", null);
				// uiUpdate is also posted after 7000 ms, so the views are revealed even if the
				// page never comes back through processHTML.
				voteWeb.postDelayed(uiUpdate, 7000);
			}
		});
	}
}
