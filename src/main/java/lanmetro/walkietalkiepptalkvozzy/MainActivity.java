/*
 * Implements a push-to-talk walkie-talkie screen that records a voice clip while a button is held,
 * uploads it Base64-encoded to a web endpoint, and polls that endpoint every two seconds for clips
 * to play back in order. Three flags coordinate the flows: isRecording (kept true from the press
 * until the upload answers), isPlaying, and audiosEnMemoria (non-null while a fetched playlist is
 * pending). The poller only asks for new data while all three are idle. Poll replies also drive
 * the status strip colors, the private-channel member list and the friend button. Pausing posts a
 * notification, and resuming or destroying the screen cancels it.
 */
package lanmetro.walkietalkiepptalkvozzy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	/**
	 * Created anew for each clip in iniciramosGrabacion and released in paramosGrabacion; getLevel
	 * reads it from a background thread until that release makes it throw.
	 */
	private MediaRecorder myAudioRecorder;
	RelativeLayout btn;
	RelativeLayout contactTalking;
	TextView textView;
	EditText usernameInput;
	TextView username;
	ProgressBar pb;
	TextView status;
	private InterstitialAd interstitial;

	   @Override
	    protected void onCreate(Bundle savedInstanceState) {

	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);

			// Commence Sound
			commenceSound();
	        
	        // The unique user id is generated once and persisted, so every later launch reuses the
	        // same id for all requests.
	        settings = new SettingsVar(this);
	        if(settings.getUniqueUser().isEmpty()) {
	        	settings.setUniqueUser(UUID.randomUUID().toString());
	        } 
	        this.uniqueUser = settings.getUniqueUser();
	        
	        // With no username saved, the Settings activity is opened on top; this screen still
	        // finishes setting itself up underneath.
	        if(settings.getUsername().isEmpty()) {
	        	Intent intent = new Intent(MainActivity.this, Settings.class);
	        	startActivity(intent);
	        }
	        
	     // Recuperamos la publicidad
	    	interstitial = new InterstitialAd(this);
	    	interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    	AdRequest adRequestbig = new AdRequest.Builder().build();
	    	interstitial.loadAd(adRequestbig);
	    	// Waits six seconds off the main thread, then shows the interstitial only if it has
	    	// finished loading by then.
	    	new ShowInterstitialLater().execute("");
	        
			status = (TextView) findViewById(R.id.status);

			contactTalking = (RelativeLayout) findViewById(R.id.contactTalking);
			contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
			contactUsername = (TextView) findViewById(R.id.contactUsername);

			channel = (TextView) findViewById(R.id.channel);
			friendbtn = (Button) findViewById(R.id.friendbtn);
		
			privateChat = (LinearLayout) findViewById(R.id.privateChat);
			privateChatList = (ListView) findViewById(R.id.privateChatList);
		
			// Must run after channel and privateChat are looked up above, because checkChannel
			// writes to both views.
			channelsInfo();

			username = (TextView) findViewById(R.id.username);
			pb = (ProgressBar) findViewById(R.id.progressBar);
			// Starts in the same color change2FailColor uses, until the first successful poll
			// switches it to green.
			status.setBackgroundColor(Color.parseColor("#FF0000"));
			username.setText(settings.getUsername());
	        btn = (RelativeLayout) findViewById(R.id.taptotalkbtn);
	        
	        btn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true for every action consumes the gesture, so the view keeps
					// receiving the move, up and cancel events that end the recording.
					switch (event.getAction())
				    {
				        case MotionEvent.ACTION_DOWN:
				        	// Presses are ignored while a received clip is playing, so talking and
				        	// listening never overlap on this device.
				        	if(!isPlaying) {
				        		System.out.println("pisa");
								status.setBackgroundColor(Color.YELLOW);
								iniciramosGrabacion();
				        	}
							break;
				            
				        case MotionEvent.ACTION_MOVE: 
				            break;

				        case MotionEvent.ACTION_UP:
				        // Cancel is handled like a release, so a gesture taken over by a parent
				        // view still stops and sends the recording.
				        case MotionEvent.ACTION_CANCEL:
				        	if(!isPlaying) {
				        		System.out.println("suelta");
								paramosGrabacion();
					        	status.setBackgroundColor(Color.parseColor("#BBBB00"));
				        	}
				            break;

				        default:
				            break;
				    }
					return true;
				}
			});
	       
	        // The client must exist before the poller's first tick, which startHandler schedules
	        // two seconds later.
	        client = new AsyncHttpClient();
	      

			startHandler();
	       
	    }
	   
	   
	   // Display de la publicidad
		public void displayInterstitial() {
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}
		
	
		/**
		 * Copies the four favourite channel values from settings into the favchan fields.
		 */
		public void getFavChannels() {
			this.favchan1 = settings.getFavChan1();
			this.favchan2 = settings.getFavChan2();
			this.favchan3 = settings.getFavChan3();
			this.favchan4 = settings.getFavChan4();
		}       
	    
	    public void change2FailColor() {
	    	status.setBackgroundColor(Color.parseColor("#FF0000"));
	    }
	    
	    public void channelsInfo() {
	    	
	    	checkCurChannel(); // checkeamos canal actual

	    }
	    
	    private boolean isPrivate;
	    /**
	     * A channel setting that does not parse as an integer, for example an empty string, falls
	     * back to 1000, the default channel.
	     */
	    public void checkCurChannel() {
	    	
	    	int channelNumber = 1000;
	    	try {
	    		channelNumber = Integer.parseInt(settings.getCanal());
	    	} catch(Exception e) {
	    		// do nothing.
	    	}

	    	checkChannel(channelNumber);
	    }
	    
	    LinearLayout privateChat;
	    ListView privateChatList;
	    /**
	     * Three ranges: above 1000 is private (1005 shows "1005 PRIVATE CHANNEL" and reveals the
	     * member list), exactly 1000 is the default channel, and below 1000 is public (42 shows
	     * "42 PUBLIC CHANNEL"). The list is hidden first, so it stays visible only for private
	     * channels.
	     */
	    public void checkChannel(int checkCurrentChannel) {
	    	isPrivate = false;
	    	privateChat.setVisibility(View.GONE);
	    	if(checkCurrentChannel > 1000) {
	    		channel.setText(checkCurrentChannel+" PRIVATE CHANNEL");
	    		isPrivate = true;
	    	} else if(checkCurrentChannel == 1000) {
	    		channel.setText("DEFAULT CHANNEL");
	    	} else {
	    		channel.setText(checkCurrentChannel+" PUBLIC CHANNEL");
	    	}
	    	if(isPrivate) {
	    		privateChat.setVisibility(View.VISIBLE);
	    	}
	    	
	    }
	    
	    /**
	     * Flips on every successful request, so the status strip alternates between two greens and
	     * each successful response is visible as a change.
	     */
	    private boolean statusChange = false;
	    public void changeNetColor() {
	    	// Re-reads the channel setting on each success, so a channel changed in settings or by
	    	// a scan updates the label within one poll.
	    	channelsInfo();
	    	if(statusChange == true) {
	    		status.setBackgroundColor(Color.GREEN);
	    		statusChange = false;
	    	} else {
	    		status.setBackgroundColor(Color.parseColor("#00AA00"));
	    		statusChange = true;
	    	}
	    }
	    
	    
	    /**
	     * Posts the clip as form fields: the action key sendInfo and user both carry the user id,
	     * along with the current channel, the file name and the Base64 text.
	     */
	    public void sendAudio(String filename, String data) {

			RequestParams params = new RequestParams();
			params.put("sendInfo", String.valueOf(uniqueUser));
			params.put("user", String.valueOf(uniqueUser));
			params.put("canal", String.valueOf(settings.getCanal()));
			params.put("filename", String.valueOf(filename));
			params.put("data", String.valueOf(data));
			
			client.post("https://ptt-api.example/api/index.php", params, new AsyncHttpResponseHandler() {
			    
				
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			        String data = new String(response);
			        
			        System.out.println("Send Audio: "+data);
			        
			        //Borramos el audio enviado
			        
			        String guardamosGrabacionPath = Environment.getExternalStorageDirectory()
			                .getAbsolutePath()+"/WalkieTap/"+uniqueIdAudio+".amr";
			        // uniqueIdAudio still names the uploaded file here, because isRecording stays
			        // true until this callback and iniciramosGrabacion refuses to start a new clip
			        // while it is set.
			        final File file = new File(guardamosGrabacionPath);
			        boolean deleted = file.delete();
			        if(deleted) {
			     	   System.out.println("and deleted.");
			        }
			        // Clearing the flag only after the server answers keeps both the poller and
			        // new recordings blocked for the whole upload.
			        isRecording = false;
			        

			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			        System.out.println("Error");
			        // On failure the local file is kept and only the flag is cleared, which allows
			        // the next press to record again.
			        isRecording = false;              
			        
			        
			    }

			});
	    	
	    }
	    
	    /**
	     * Holds the list of clips from the last poll. While it is non-null the poller makes no new
	     * requests, and findereproduccion sets it back to null once the list has been played.
	     */
	    private JSONArray audiosEnMemoria = null;
	    
	    public void getInfo() {
	    	

			RequestParams params = new RequestParams();
			params.put("getInfo", String.valueOf(uniqueUser));
			params.put("user", String.valueOf(uniqueUser));
			params.put("canal", String.valueOf(settings.getCanal()));
			
			client.post("https://ptt-api.example/api/index.php", params, new AsyncHttpResponseHandler() {
			    
				
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			    	// Any successful response, including one with no clips, flips the status green
			    	// before the body is parsed.
			    	changeNetColor();
			        String data = new String(response);
					
					try {
						

						JSONObject jsonObject = new JSONObject(data);
						// A body without an "audios" array, or one that is not JSON, throws here
						// and leaves the field null, which selects the private-chat branch below.
						audiosEnMemoria = jsonObject.getJSONArray("audios");
						
					} catch(Exception e) {
						audiosEnMemoria = null;
					}
					

					if(audiosEnMemoria != null) {
						status.setBackgroundColor(Color.parseColor("#FF9900"));
				        System.out.println("Reproducir...");

				        // Playback starts at audiosActual, which findereproduccion left at 0 after
				        // the previous list.
				        reproducimosSinPisarnos();
					} else if(isPrivate) {
						// The same body is parsed again for a "privateChat" array, and each
						// entry's "username" becomes one row of the member list.
						try {
							JSONObject jsonObject = new JSONObject(data);
							JSONArray chatArray =  jsonObject.getJSONArray("privateChat");
							ArrayList<String> mychatArray = new ArrayList<String>();
							for(int x = 0; x < chatArray.length(); x++) {
								mychatArray.add(chatArray.getJSONObject(x).getString("username"));
							}
					        addPeopletoPrivateChate(mychatArray);
						} catch(Exception e) {
							System.out.println("hoeeeeeeeerrla!"+e);
						}
					}
					
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			        System.out.println("Error");
			        change2FailColor();
			        
			        
			    }

			});
	    	
	    }
	    
	    
	    
	    private String uniqueIdAudio;
	    
		ImageView contactPhoto;
		TextView contactUsername;
	
	    
	    ArrayAdapter adapter;
	    Parcelable state;
		public void addPeopletoPrivateChate(ArrayList<String> chatArray) {
			
			// The list's scroll state is saved before the rows are replaced and restored
			// afterwards, so a refresh every two seconds does not jump the list back to the top.
			state = privateChatList.onSaveInstanceState();
			
			// After the first call the existing adapter is refilled in place. The first call wraps
			// the given list as the adapter's backing data.
			if(adapter != null) {
				adapter.clear();
				for (String user : chatArray) {
					adapter.add(user);
				}
				adapter.notifyDataSetChanged();
				try{
					privateChatList.onRestoreInstanceState(state);
				} catch(Exception e) {
					
				}
			} else {
				adapter =  new ArrayAdapter<String>(getApplicationContext(),R.layout.row,R.id.textView, chatArray);
				privateChatList.setAdapter(adapter);
			}
		}
		
	    
	    protected PowerManager.WakeLock mWakeLock;
	    
	    /**
	     * Asks the endpoint for a channel and stores the raw response body as the channel setting.
	     * channelsInfo then parses it, so a body that is not a number shows as the default
	     * channel.
	     */
	    public void scanChannels() {
	    	

			RequestParams params = new RequestParams();
			params.put("scanChannels", String.valueOf(uniqueUser));
			params.put("user", String.valueOf(uniqueUser));
			
			client.post("https://ptt-api.example/api/index.php", params, new AsyncHttpResponseHandler() {
			    
				
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			    	changeNetColor();
			    	
			    	scanSound();
			        String data = new String(response);
			        
			        settings.setCanal(data);
			        System.out.println("Scanned Channel: "+data);
			        channelsInfo();

			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			        System.out.println("Error");
			        change2FailColor();
			        
			        
			    }

			});
	    	
	    }
	    
	    /**
	     * Volatile because getLevel's background loop reads it while the main thread writes it, so
	     * the loop sees the end of a recording.
	     */
	    private volatile boolean isRecording = false;
	    /**
	     * Only set once a fetched clip is prepared and starts playing. Between the poll reply and
	     * that point, the non-null audiosEnMemoria is what keeps the poller quiet.
	     */
	    private boolean isPlaying = false;
	    AsyncHttpClient client;
	    
	    WebSocketClient mWebSocketClient;
	    
	    public void iniciramosGrabacion() {

	    	try {
	    		// The folder on external storage is created on first use. Each clip is saved there
	    		// as <uniqueIdAudio>.amr, and sendAudio and paramosGrabacion rebuild the same
	    		// path.
	    		final File directPath = new File(Environment.getExternalStorageDirectory()+"/WalkieTap");
	    		if (!directPath.exists()) {
	                directPath.mkdirs();
	            }
	    		
	    		// A second press while a clip is still recording or uploading does nothing.
	    		if(!isRecording) {
	        		isRecording = true;
	                myAudioRecorder=new MediaRecorder();
					
	                // Each clip gets a fresh random name, so files still waiting to be deleted
	                // after earlier uploads are never overwritten.
	                uniqueIdAudio = UUID.randomUUID().toString();
	                
	                String guardamosGrabacionPath = Environment.getExternalStorageDirectory()
	                        .getAbsolutePath()+"/WalkieTap/"+uniqueIdAudio+".amr";
	                // MediaRecorder requires this order: source, then output format, then encoder
	                // and output file, then prepare before start.
	                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
	                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	                myAudioRecorder.setOutputFile(guardamosGrabacionPath);
	                
	                
	                myAudioRecorder.prepare();
	                myAudioRecorder.start();
	                
	                // Starts the level meter, which keeps polling the amplitude until isRecording
	                // clears or the recorder is released.
	                new getLevel().execute();
	        	}
	        }
	        catch(Exception e)
	        {
	            System.out.println("aquiiiiiiiiiii el error rrrrr "+e);
	        }
	        
	    }

	    
	    public void paramosGrabacion() {
			// The 500 ms timer, with ticks ignored, keeps the recorder capturing for half a second
			// after the finger lifts before stopping it.
			new CountDownTimer(500, 100) {
				
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					if(isRecording) {
						try {
							// stop throws when too little was captured. The roger tone is then
							// skipped, but release below still runs and the file is still read and
							// sent.
							myAudioRecorder.stop();
							rogerSound();
						} catch(Exception e) {
							
						}
						myAudioRecorder.release();
					    
						System.out.println("Enviamos audio.");
			        	
				        // Encode file to send to server
						final File file;
						String encodedString;
				        byte[] bytes;
				        try {
				            file = new File(Environment.getExternalStorageDirectory()
					                .getAbsolutePath()+"/WalkieTap/"+uniqueIdAudio+".amr");
				            // The whole clip is read into memory and Base64-encoded with line
				            // breaks (DEFAULT flags) before it is posted as a form field.
				            bytes = FileUtils.readFileToByteArray(file);
				            encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
				            
				        	sendAudio(uniqueIdAudio+".amr", encodedString);
				        } catch (Exception e) {
				            // If reading or encoding fails, nothing is sent and the flag is
				            // cleared here, because sendAudio will never reach its own reset.
				            isRecording = false;
				        }
					}
				}
			}.start();
	    }
	    
	    ProgressBar netStatus;
	    private SettingsVar settings;
	    
	    private String uniqueUser;

		private Socket s;
		/**
		 * Index of the clip now playing in audiosEnMemoria. It is advanced on each completion and
		 * reset to 0 by findereproduccion.
		 */
		private int audiosActual = 0;


	    public void reproducimosSinPisarnos() {
	    	// Cleared first, so if this entry cannot be read, markFriend finds null and sends
	    	// nothing.
	    	friendtoAdd = null;
	        try {
	        	System.out.println("VENGA      ESTAMOS RESPRODUCIENDO 1111111");
	        	if(audiosEnMemoria != null) {
	        		final int listaAudiosLenght = audiosEnMemoria.length();
	        		
	        		JSONObject audioInfo = audiosEnMemoria.getJSONObject(audiosActual);
	        		final String usernameIncoming = audioInfo.getString("username");
	        		String avatar = audioInfo.getString("avatar");
	        		
	        		// The friend button is hidden when the entry's "friend" value contains "1",
	        		// and shown otherwise.
	        		if(audioInfo.getString("friend").contains("1")) {
	        			friendbtn.setVisibility(View.GONE);
	        		} else {
	        			friendbtn.setVisibility(View.VISIBLE);
	        		}
	        		
	        		friendtoAdd = audioInfo.getString("user");
	        		
	        		System.out.println("Vamos a reproducir: "+audioInfo.getString("filename"));
	        		
	        		// Cargamos la imagen
	        		getContactImage(avatar);
	        		
	        		final MediaPlayer mediaPlayer = new MediaPlayer();
	        		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        		mediaPlayer.setDataSource("https://ptt-api.example/api/audios/"+audioInfo.getString("filename"));
	        		// Preparation runs asynchronously. The listeners below are set right after the
	        		// call and are already attached when the prepared, error or completion events
	        		// are delivered.
	        		mediaPlayer.prepareAsync();
	        	
	        		System.out.println("ESTAMOS RESPRODUCIENDO 1111111");
	
	        		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
	        		    public void onPrepared(MediaPlayer mp) {
		        			contactTalking.setVisibility(View.VISIBLE);
				        	contactUsername.setText(usernameIncoming);
		        		    isPlaying = true;
		        		    mp.start();
	        		    }
	        		});
	        		
	        		mediaPlayer.setOnErrorListener(new OnErrorListener() {
	        		    public boolean onError(MediaPlayer mp, int what, int extra) {
	        		        mp.release();
	        		        change2FailColor();
	        		        // On a stream error the whole remaining list is dropped rather than
	        		        // skipping to the next clip, and polling resumes on the next tick.
	        		        findereproduccion();
	        		        return true;
	        		    }
	        		});
	        		
	        		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	        		    public void onCompletion(MediaPlayer mp) {
		        			contactTalking.setVisibility(View.GONE);
	        		        System.out.println("AVISAMOS");
	        		        rogerSound();
	        		        // Chains through the list one clip at a time. For three clips,
	        		        // completions move the index to 1, 2 and 3; at 3, which is at least
	        		        // the length, the list is reset, otherwise the next clip starts.
	        		        audiosActual++;
	        		        mediaPlayer.release();
	        		        
	        		        if(audiosActual >= listaAudiosLenght) {
	        		        	findereproduccion();
	        		        } else {
	        		        	reproducimosSinPisarnos();
	        		        }
	        		    }
	        		});
	        	}
	        	
	        	
	        } catch(Exception e) {
	        	// Any JSON or player setup error gives up the whole list, the same way a playback
	        	// error does.
	        	System.out.println("Errrrrror "+e);
	        	change2FailColor();
	        	findereproduccion();
	        }
	    }
	    
	    Button friendbtn;
	    
	    private String friendtoAdd = null;
	    
	    /**
	     * Returns the screen to idle: the next poll tick may fetch a new list and the talk button
	     * accepts presses again.
	     */
	    public void findereproduccion() {
			System.out.println("Fin de la reproducción de esta lista, podemos coger otra.");
    		audiosActual = 0;
    		audiosEnMemoria = null;
			isPlaying = false;
	    }
	    
	    private boolean stop = false;
	    
	    private Handler handler = new Handler();
	    private boolean handlerStarted = false;
	    
	    /**
	     * Re-posts itself every two seconds. It only calls getInfo when nothing is playing,
	     * recording or pending, and stops rescheduling once onDestroy sets stop. A tick already
	     * posted still runs once.
	     */
	    public void startHandler() {
	    	
	    	handler.postDelayed(new Runnable(){
	    	    public void run(){
	    	    	if(audiosEnMemoria == null && !isPlaying && !isRecording) {
	    	    			getInfo();
					}
		    		if(stop != true) startHandler();
	    	    }
	    	}, 2000);
	    	
	    }
	    
	    public void getContactImage(final String imageName) {
	    	// Avatars are cached by name in settings.images, so each image is downloaded at most
	    	// once unless a download fails.
	    	if(settings.images.get(imageName) != null) {
	    		contactPhoto.setImageBitmap(settings.images.get(imageName));
	    		
	    	} else {
		    	try {
		    	
			    	
					client.get("https://ptt-api.example/api/avatars/"+imageName, new AsyncHttpResponseHandler() {
		
						
					    @Override
					    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

					        try {
						        BitmapFactory.Options BMPoptions = new BitmapFactory.Options();
						        // A sample size of 2 decodes every second pixel in each direction,
						        // so a 200x200 avatar becomes 100x100 in memory.
						        BMPoptions.inSampleSize = 2;
					        
								Bitmap img = BitmapFactory.decodeByteArray(response,0,response.length, BMPoptions);
								settings.images.put(imageName, img);
								contactPhoto.setImageBitmap(settings.images.get(imageName));
					        } catch(Exception e) {
					        	System.out.println("reload this imageeeeeeeeeeeer");
					        }
						        
					    }
		
					    @Override
					    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		
					    	System.out.println("reload this image");
					        
					        
					    }
		
					});
					
		    	} catch(Exception e) {
		    		
		    	}
	    	}
	    	
	    	
	    }
	    
	    
	    /**
	     * Drives the progress bar from the microphone level while a clip records. Updates are
	     * published from the background thread and applied on the UI thread.
	     */
	    private class getLevel extends AsyncTask<String, Integer, Long> {
			protected Long doInBackground(String... path) {
				while(isRecording) {
					int amplitud;
					try {
						amplitud = myAudioRecorder.getMaxAmplitude();
					} catch(IllegalStateException e) {
						// getMaxAmplitude throws once paramosGrabacion has released the recorder,
						// which ends the loop even while isRecording is still true during the
						// upload.
						break; // released: the recording has ended, though its upload may still be running
					}
					// Only positive readings are published and followed by a 100 ms pause.
					if(amplitud > 0) {
						publishProgress(amplitud);
						SystemClock.sleep(100);
					}
				}
				return null;
			}
			protected void onProgressUpdate(Integer... progress) {
				pb.setProgress(progress[0]);
			}
			protected void onPostExecute(Long result) {
				// The bar is reset to empty when the loop ends.
				pb.setProgress(0);
			}
		}
	    
	    /**
	     * Each short sound gets its own player, which releases itself on completion, so
	     * overlapping calls do not share state.
	     */
	    public void rogerSound() {
			final MediaPlayer player = MediaPlayer.create(this,
					R.raw.roger);
			player.setOnCompletionListener(new OnCompletionListener() {
	
				public void onCompletion(MediaPlayer mp) {
					player.release();
	
				}
	
			});
			player.start();
		}
	    
	    public void scanSound() {
			final MediaPlayer player = MediaPlayer.create(this,
					R.raw.scan2);
			player.setOnCompletionListener(new OnCompletionListener() {
	
				public void onCompletion(MediaPlayer mp) {
					player.release();
	
				}
	
			});
			player.start();
		}
	    
	    public void nextSound() {
			final MediaPlayer player = MediaPlayer.create(this,
					R.raw.next);
			player.setOnCompletionListener(new OnCompletionListener() {
	
				public void onCompletion(MediaPlayer mp) {
					player.release();
	
				}
	
			});
			player.start();
		}
	    
	    public void commenceSound() {
			final MediaPlayer player = MediaPlayer.create(this,
					R.raw.commence);
			player.setOnCompletionListener(new OnCompletionListener() {
	
				public void onCompletion(MediaPlayer mp) {
					player.release();
	
				}
	
			});
			player.start();
		}
	    
	    public void goodbyeSound() {
			final MediaPlayer player = MediaPlayer.create(this,
					R.raw.goodbye);
			player.setOnCompletionListener(new OnCompletionListener() {
	
				public void onCompletion(MediaPlayer mp) {
					player.release();
	
				}
	
			});
			player.start();
		}

	    
	    TextView channel;
	    
	    /**
	     * Sleeps six seconds in the background. onPostExecute then runs displayInterstitial on the
	     * UI thread.
	     */
	    private class ShowInterstitialLater extends AsyncTask<String, Void, Void> {

			@Override
			protected Void doInBackground(String... params) {
				SystemClock.sleep(6000);
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				displayInterstitial();
			}

		}
	    
	    public static Animation fadeout;
	    public static Animation fadein;
	  

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {

	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.main_activity_actions, menu);
	        return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
		            
	            // The scan result arrives asynchronously. The channel label changes when the
	            // response is handled in scanChannels, not here.
	            case R.id.action_scan:
	            	scanChannels();
			                 return true;
	
	            case R.id.action_settings:
			            	Intent intent = new Intent(MainActivity.this, Settings.class);
			            	startActivity(intent);
			            	nextSound();
		                    return true;
		                    
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }

	    
	    
	    @Override
	    public void onResume() {


	        // Clears the notification posted in onPause, because the screen is in front again.
	        destroyNotification();

	        // Refreshes the name in case it was changed in Settings while this screen was in the
	        // background.
	        username.setText(settings.getUsername());

	        super.onResume();
	    }
	
	    @Override
	    public void onPause() {

	        // Every pause, including opening Settings from the menu, posts the running
	        // notification with id 0.
	        Notification();
	        super.onPause();


	    }

	    public void Notification()
	    {
	    	int icon = R.drawable.upd;
	        CharSequence tickerText = "Vozzy Beta";
	        CharSequence contentTitle = "Vozzy is running.";
	        CharSequence contentText = "If you want to stop it, access the app.";
	        long when = System.currentTimeMillis();

	        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        Intent i = new Intent(this,MainActivity.class);

	        // Tapping the notification reopens this activity. Id 0 here matches the cancel in
	        // destroyNotification.
	        PendingIntent pendingI = PendingIntent.getActivity(this,0,i,0);

	        Notification notification;
	        // Before Honeycomb the notification is built with the constructor and
	        // setLatestEventInfo; newer versions use Notification.Builder.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)

	        {
	            notification = new Notification(icon, tickerText, when);
	            notification.setLatestEventInfo(this, contentTitle, contentText, pendingI);
	        }

	        else

	        {
	        Notification.Builder builder = new Notification.Builder(this);

	        notification = builder.setContentTitle(contentTitle)
	                .setContentText(contentText)
	                .setSmallIcon(R.drawable.upd)
	                .setContentIntent(pendingI)
	                .setWhen(when)
	                .setAutoCancel(true)
	                .build();

	        }


	        // Auto-cancel is set on both paths, so tapping the notification also removes it.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        nm.notify(0,notification);


	    	
	    }
	
	    	public void CustomToast(String txt, String align, boolean friends) {
	        	
	        	LayoutInflater inflater = getLayoutInflater();
	        	View layout = inflater.inflate(R.layout.toast, (ViewGroup)findViewById(R.id.toast_layout_root));
	        	
	        	ImageView trianguloD = (ImageView)layout.findViewById(R.id.trianguloD);
	        	ImageView trianguloI = (ImageView)layout.findViewById(R.id.trianguloI);
	        	
	        	trianguloD.setVisibility(View.GONE);
	        	trianguloI.setVisibility(View.GONE);
	        	
	        	// A pointer image is shown only for friend toasts: trianguloD when align contains
	        	// "derecha", otherwise trianguloI.
	        	if(friends == true) {
	        		if(align.contains("derecha")) {
	        			trianguloD.setVisibility(View.VISIBLE);
	        		} else {
	        			trianguloI.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	
	        	TextView text = (TextView) layout.findViewById(R.id.toastTxt);
	        	text.setText(txt);

	        	Toast toast = new Toast(getApplicationContext());
	        	// Friend toasts sit at the bottom of the screen, and others are centered
	        	// vertically; both span the full width.
	        	if(friends == true) {
		        	toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 100, 0);
	        	} else {
		        	toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 100, 0);
	        	}
	        	toast.setDuration(Toast.LENGTH_LONG);
	        	toast.setView(layout);
	        	toast.show();

	        }
	    	
	    public void markFriend(View v) {
	    	System.out.println("myfriend"+friendtoAdd);
	    	// friendtoAdd is the sender of the clip most recently started, set by
	    	// reproducimosSinPisarnos. The success callback reads the field again when the reply
	    	// arrives, so it may log a newer sender.
	    	if(friendtoAdd != null) {
	    		
	    		
	    		RequestParams params = new RequestParams();
				params.put("addFriend", String.valueOf(uniqueUser));
				params.put("user", String.valueOf(uniqueUser));
				params.put("userFriend", String.valueOf(friendtoAdd));
				
				client.post("https://ptt-api.example/api/index.php", params, new AsyncHttpResponseHandler() {
				    
					
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				    	changeNetColor();
				    	
				        String data = new String(response);
				        System.out.println("Friend Added: "+friendtoAdd);
				        
				        CustomToast("Added to your Friends","izquierda", true);
			
				    }
	
				    @Override
				    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	
				        System.out.println("Error");
				        change2FailColor();
				        
				        
				    }
	
				});
	    		
	    	}
	    }
	    
	    public void FriendActivity(View v) {
	    	CustomToast("My Friends - Will be implemented in future releases...","izquierda",true);
	    }
	
	
	    public void destroyNotification() {
		    NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    nMgr.cancel(0);
	    }  
	    
	    
	
	    @Override
	    public void onDestroy() {
	    	
	    	super.onDestroy();
	    	
	    	// Ends the poll loop after its next tick and removes the notification that onPause
	    	// posted when the screen left the foreground.
	    	stop = true;
	    	destroyNotification();
	    	goodbyeSound();
	    }
	    
	    private String favchan1 = null;
		private String favchan2 = null;
		private String favchan3 = null;
		private String favchan4 = null;
	    
	    
}
