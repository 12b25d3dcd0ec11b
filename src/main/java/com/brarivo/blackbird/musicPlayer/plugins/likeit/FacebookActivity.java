/*
 * Shows a form for posting the current song to the user's Facebook feed, optionally with a link to
 * a YouTube video picked from a gallery. onCreate restores a saved access token, builds the form,
 * and starts a YoutubeDownloader thread that fills itms and then signals uiHandler, which binds
 * the gallery. The send button posts at once when the session is valid; otherwise it authorizes
 * first and posts from the auth callback, which also saves the token. Post errors show a dialog
 * whose OK button closes the activity, and so does the no-network dialog.
 */
package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.plugins.Plugin;
import com.brarivo.blackbird.util.DropDownAnimation;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.ui.Skin;
import eu.brarivo.util.Log;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends GDActivity
{
	private static final String TAG = "FacebookActivity";

	public static final String FB_APP_ID = "YOUR_FB_APP_ID";
	/**
	 * Static, so the session and its token outlive a single activity instance within the process.
	 */
	static Facebook facebook = new Facebook(FB_APP_ID);
	static final String[] PERMISSION = new String[] { "publish_stream", "offline_access" };
	public static final String EXTRA_SONG = "EXTRA_SONG";
	/**
	 * Filled from the plugin settings in onCreate or from a completed authorization, and sent as
	 * access_token with each post.
	 */
	static String token = "";
	String message = "";
	/**
	 * Passed to YoutubeDownloader, which fills it on its own thread; the UI reads it after
	 * uiHandler gets a message.
	 */
	ArrayList<YoutubeItem> itms = new ArrayList<YoutubeItem>();
	EditText et;
	Gallery gallery;
	ProgressBar progressBar;
	TextView songLabel;
	View videoContainer;
	CheckBox appendCB;

	/**
	 * Built during construction on the UI thread, so handleMessage runs there; any message counts
	 * as the search being done, and its contents are not read.
	 */
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			progressBar.setVisibility(View.INVISIBLE);
			// With an empty list the label shows the no-video text, and an empty adapter is still
			// set.
			if(itms.size() == 0)
				songLabel.setText(R.string.plugin_like_it_fb_no_video_found);
			YoutubeGalleryThumbsAdapter adapter = new YoutubeGalleryThumbsAdapter(FacebookActivity.this,itms);
			gallery.setAdapter(adapter);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Dialog result;
        // Dialog ids are string resource ids used directly as the message; both known ids close
        // the activity when OK is pressed.
        switch(id){
            case R.string.no_network:
                case R.string.plugin_like_it_post_error:
                    {
                           builder.setMessage(id).setCancelable(false).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                            {
                               public void onClick( final DialogInterface dialog,int id)
                               {
                                   FacebookActivity.this.finish();
                               }
                           });
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    result= builder.create();
                }
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android rejects a window feature requested after content is added, so this must stay
		// before setActionBarContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// skip login part if a token  exist
		token = (String) Plugin.getPlugin(LikeItPlugin.class).loadValueFromSettings("FB_TOKEN","");
		if (!token.equals(""))
			facebook.setAccessToken(token);
		Skin skin = Skin.getCurrentSkin();
		setTheme(skin.getTheme(this,R.style.Theme_GreenDroid_NoTitleBar)); // default : Theme_GreenDroid_NoTitleBar
		setActionBarContentView(skin.getLayout(this));
		// The dialog does not stop onCreate: the form is still built and the search thread still
		// starts.
		if(!Util.isNetworkAvailable(this,Plugin.isAvailableMobileConnection()) )
			showDialog(R.string.no_network);
		
		// LikeItPlugin puts this extra only when a current song exists; without it, song is null
		// and the message ends with the text null.
		final Song song = getIntent().getParcelableExtra(EXTRA_SONG);
		message = getResources().getString(R.string.plugin_like_it_fb_i_like) + " " +  song;
		et = (EditText)findViewById(R.id.like_it_form_message_text);
		et.setText(message);
		ImageButton button = (ImageButton)findViewById(R.id.like_it_form_send);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmShare(v);
			}
		});
		
		songLabel = (TextView)findViewById(R.id.like_it_form_song_label);
		gallery = (Gallery) findViewById(R.id.like_it_form_gallery);
		gallery.setSpacing(20);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				songLabel.setText(itms.get(position).title);
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
				songLabel.setText("");
			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				YoutubeItem item = itms.get(position);
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(item.getVideoUrl())));
			}
		});
		videoContainer = findViewById(R.id.like_it_form_youtube_video_container);
		android.view.ViewGroup.LayoutParams p = videoContainer.getLayoutParams();
		// A height of 0 hides the video container until the checkbox animates it.
		p.height = 0;
		videoContainer.requestLayout();
		appendCB = (CheckBox)findViewById(R.id.like_it_form_append_yt_link);
		appendCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				DropDownAnimation anim = new DropDownAnimation(videoContainer, isChecked, 150);
				// The duration is in milliseconds; the container animates on each toggle, in the
				// direction given by isChecked.
				anim.setDuration(500);
				videoContainer.setAnimation(anim);
				videoContainer.startAnimation(anim);
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.like_it_form_progressBar);
		//utilisation d un handler qui prévient le ui thread quand la requette vers les vidéo est effectué.

		YoutubeDownloader downth = new YoutubeDownloader(song,uiHandler,itms);
		Thread th = new Thread(downth);
		th.start();
	}
	

	/**
	 * update status
	 * @param accessToken 
	 */
	public void updateStatus( String accessToken)
	{
		try
		{
			
			String msg =et.getText().toString() ;
			Bundle bundle = new Bundle();
			// The test reads the generated message set in onCreate, while the value sent is the
			// user's edited text, which may be empty.
			if(!message.equals("")){
				bundle.putString("message", msg);
			}
			// with no video to choose, the post goes out without a link
			if(appendCB.isChecked() && gallery.getSelectedItemPosition() >= 0)
				bundle.putString("link",itms.get(gallery.getSelectedItemPosition()).getVideoShortUrl());
			bundle.putString("access_token",token);
			
			// Posts synchronously to the Graph API feed; a JSON reply with an error key shows the
			// error dialog, and any other reply finishes the activity.
			String response = facebook.request("me/feed",bundle, "POST");
			if(new JSONObject(response).has("error")){
				Log.e(TAG,"" +response );
				this.showDialog(R.string.plugin_like_it_post_error);
			}else{
				finish();
				Log.d(TAG,"post ok" );
			}
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG,"" + e.getMessage() , e);
			this.showDialog(R.string.plugin_like_it_post_error);
		}
		catch (IOException e)
		{
			Log.e(TAG,"" + e.getMessage() , e);
			this.showDialog(R.string.plugin_like_it_post_error);
		}
		catch (JSONException e)
		{
			Log.e(TAG,"" + e.getMessage() , e);
		}
	}
	
	public void confirmShare(View v)
	{
		
		// Without a valid session, login authorizes and its onComplete posts, so one tap covers
		// both steps.
		if (!facebook.isSessionValid())
		{
			login();
		}
		else
			updateStatus("");
	}
	public void login()
	{
		if (!facebook.isSessionValid())
		{
			Log.i(TAG, "session is " + facebook.isSessionValid());
			facebook.authorize(this,PERMISSION,new Facebook.DialogListener()
			{
				public void onComplete( Bundle values)
				{
					Log.d(TAG,"AUTH COMPLETE. VALUES: " + values.size());
					Log.d(TAG,"token received");
					// Saved under FB_TOKEN, the key onCreate reads, so a later launch sets it on
					// the session before any tap.
					token = values.getString("access_token");
					{
						Plugin plug = Plugin.getPlugin(LikeItPlugin.class);
						plug.saveValueToSettings("FB_TOKEN",token);
					}
					updateStatus("");
				}

				public void onFacebookError( FacebookError e)
				{
					Log.d(TAG,"FB ERROR. MSG: " + e.getMessage() + ", CAUSE: " + e.getCause());
					showDialog(R.string.plugin_like_it_post_error);
				}

				public void onError( DialogError e)
				{
					Log.e(TAG,"AUTH ERROR. MSG: " + e.getMessage() + ", CAUSE: " + e.getCause() );
					showDialog(R.string.plugin_like_it_post_error);
				}

				public void onCancel()
				{
					// Cancelling leaves the form open and posts nothing.
					Log.d(TAG,"AUTH CANCELLED");
				}
			});
		}
	}
	@Override
	public void onActivityResult( int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// Hands the authorization result back to the Facebook SDK; without it, an authorization
		// that runs in another activity never reaches the DialogListener.
		facebook.authorizeCallback(requestCode,resultCode,data);
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		Log.i(TAG, "handle action bar " + position);
		return super.onHandleActionBarItemClick(item, position);
	}
}
