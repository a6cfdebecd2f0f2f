/*
 * Lets the user edit their walkie-talkie profile: a username, a camera photo, the channel number
 * and a sound toggle. Everything is read from and written to the shared static SettingsVar.
 * Username, audio and photo are saved as soon as they change. The channel number lives in the
 * channelNumber field until onPause calls updateProfile, which stores it and posts the profile to
 * the server. Holding the upper or lower view starts a QuickChannelChange task that steps the
 * channel by ten on a background thread while a volatile flag stays set. Leaving goes through
 * exitCheck, which refuses to finish while the username is empty.
 */
package lanmetro.walkietalkiepptalkvozzy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;

public  class Settings extends ActionBarActivity {

    /**
     * Static and reassigned on every onCreate, so it holds the instance made by the most recently
     * created Settings activity.
     */
    public static SettingsVar settings; //Preferences/settings
    /**
     * Working channel value. It is loaded in checkCurChannel, changed by Default, Upper, Lower and
     * QuickChannelChange, and written back to preferences only in updateProfile.
     */
    int channelNumber; //Actual channel number that you choose
    TextView channel; //Text field that shows the channel number
    TextView channeltype; //Channel type (hidden, public, default)
    EditText channeledit; //This is not used
    EditText usernameInput; //Text box to input the username
    ImageView userPhoto; //Photo user image view
    CheckBox audio; //Custom checkbox to activate/deactivate sounds
    TextView upper,lower; //Small buttons to change the channel
    AsyncHttpClient client; //Get the default async http client with default parameters
    static final int REQUEST_IMAGE_CAPTURE = 1; //To get the photo
    /**
     * Set on touch down and cleared on up or cancel by the lower and upper views. They are
     * volatile so the QuickChannelChange loops on their background thread see the release and
     * stop.
     */
    volatile boolean adescontar = false,acontar; //Quick channel change

    //ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Show the back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Create async client
        client = new AsyncHttpClient();

        //Create preferences/settings
        settings = new SettingsVar(this);

        //Edit box to change username
        usernameInput = (EditText)findViewById(R.id.editText);
        usernameInput.setText(settings.getUsername());

        //User photo, channel type and audio views
        userPhoto = (ImageView)findViewById(R.id.userPhoto);
        channeltype = (TextView)findViewById(R.id.channeltype);
        audio = (CheckBox)findViewById(R.id.audio);

        //Change the actual channel by adding or substracting ten numbers every 50 milliseconds while pressed
        lower = (TextView)findViewById(R.id.lowerbtn);
        lower.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Each press starts a new task, and that task counts only while this flag
                    // stays true, so a release ends it within one 50 ms sleep.
                    case MotionEvent.ACTION_DOWN:adescontar=true;new QuickChannelChange().execute();break; // PRESSED
                    case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:adescontar=false;break;// RELEASED
                    // Other actions, such as moves, are reported as not handled, while down, up
                    // and cancel are consumed.
                    default:return false;
                }
                return true;
            }
        });

        upper = (TextView)findViewById(R.id.upper);
        upper.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:acontar=true;new QuickChannelChange().execute();break; // PRESSED
                    case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:acontar=false;break;// RELEASED
                    default:return false;
                }
                return true;
            }
        });

        // If the user has a photo saved, show it
        if (!settings.getPhoto().isEmpty()) {
            userPhoto.setImageBitmap(StringToBitMap(settings.getPhoto()));
        }

        //Force a cursor position in the end to write properly
        usernameInput.setSelection(usernameInput.getText().length());

        //Change the username if the user writes a key
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Commits the whole text on every edit, so the stored username can become empty,
                // which exitCheck then rejects.
                settings.setUsername(usernameInput.getText().toString());
            }
        });

        //Show the channel number
        checkCurChannel();

        //When the user toggles the audio checkbox
        audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    settings.setAudio(true);
                }
                else {
                    settings.setAudio(false);
                }
            }
        });
        // The listener is already attached, so setChecked here fires it and writes the same stored
        // value back.
        if (settings.getAudio()==true) {
            audio.setChecked(true);
        }
        else
            audio.setChecked(false);
    }

    //Set the default channel
    public void Default(View v){
        // 1000 is the value checkChannel treats as the default channel.
        channelNumber = 1000;
        checkChannel(channelNumber);
    }

    public void checkCurChannel(){
        //With this we show the actual channel number
        try {
            // getCanal returns "1000" when nothing is stored, and a stored value that is not an
            // integer also falls back to 1000 below.
            channelNumber = Integer.parseInt(settings.getCanal());
        }catch (Exception e) {
            channelNumber = 1000;
        }

        checkChannel(channelNumber);
    }

    public void checkChannel(int ch){
        // For example, 1010 shows HIDDEN CHANNEL: 1010, 1000 shows DEFAULT CHANNEL, and 990 or any
        // negative value shows PUBLIC CHANNEL with its number, since no range limit is applied.
        if(ch>1000){
            channeltype.setText("HIDDEN CHANNEL: " + ch);
        } else if(ch==1000){
            channeltype.setText("DEFAULT CHANNEL");
        } else{
            channeltype.setText("PUBLIC CHANNEL: "+ch);
        }
    }

    //Listener to add one to the channel number
    public void Upper(View v){
        // Steps by one. The new value is shown but not saved until updateProfile runs in onPause.
        channelNumber++;
        checkChannel(channelNumber);
    }

    //Listener to substract one from the channel number
    public void Lower(View v){
        channelNumber--;
        checkChannel(channelNumber);
    }

    //Everytime the user goes out of settings we update the new user profile information
    public void updateProfile(){
            // The channel is saved before the request, so the preference is updated even when the
            // network call fails.
            settings.setCanal(channelNumber+"");
            RequestParams params = new RequestParams();
            // Both updateProfile and user carry the unique user id. avatarData is the Base64 PNG
            // string from setPhoto, or empty.
            params.put("updateProfile", String.valueOf(settings.getUniqueUser()));
            params.put("user", String.valueOf(settings.getUniqueUser()));
            params.put("username", String.valueOf(settings.getUsername()));
            params.put("avatarData", String.valueOf(settings.getPhoto()));

            // The post is asynchronous and its result is only printed, so nothing on screen
            // reflects success or failure.
            client.post("https://profile-server.example/api/index.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Revisamos los datos del PHP
                    String data = new String(response);
                    System.out.println("Profile updated: " + data);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    //Complication with internet or PHP server
                    System.out.println("Error");
                }
            });
        }

    public void reproducirAviso(final String fecha){
        // Each call creates its own player, which is released when playback completes.
        final MediaPlayer inicio = MediaPlayer.create(this,R.raw.aviso0);
        inicio.start();
        inicio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                inicio.release();
            }
        });
    }

    public void getPicture(View v){
        dispatchTakePictureIntent();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Besides the capture action, extras ask for a 200 by 200 crop and for the bitmap itself
        // to come back in the result's data extra, which onActivityResult reads.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        takePictureIntent.putExtra("crop", "true");
        takePictureIntent.putExtra("aspectX", 200);
        takePictureIntent.putExtra("aspectY", 200);
        takePictureIntent.putExtra("outputX", 200);
        takePictureIntent.putExtra("outputY", 200);
        try {
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // Thrown by startActivityForResult when no activity handles the capture intent. The
            // user is told and stays on the screen.
            CustomToast("No camera app found!","",false);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // onPause runs whenever the screen leaves the foreground, including after finish in
        // exitCheck, so every exit stores the channel and sends the profile.
        updateProfile();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored, leaving the previous photo in
        // place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.getParcelable("data") != null) {
                Bitmap imageBitmap = extras.getParcelable("data");
                userPhoto.setImageBitmap(imageBitmap);
                // The photo is stored as text so it fits in SharedPreferences and can be posted as
                // avatarData.
                settings.setPhoto(BitMapToString(imageBitmap));
            }
        }
    }

    public String BitMapToString(Bitmap bitmap){
    ByteArrayOutputStream baos=new  ByteArrayOutputStream();
    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
    byte [] b=baos.toByteArray();
    // The DEFAULT flag adds line breaks, and StringToBitMap decodes with the same flag.
    return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public Bitmap StringToBitMap(String encodedString){
        Bitmap bitmap = null;
        try{
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            // Yields null when the string is not valid Base64 (caught below) or the bytes are not
            // a decodable image, and setImageBitmap then shows no image.
            bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }catch(Exception e){
            e.getMessage();
        }
        return bitmap;
    }

    public void errorSound(){
        final MediaPlayer errorPlayer = MediaPlayer.create(this,R.raw.error);
        errorPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                errorPlayer.release();
            }
        });
        errorPlayer.start();
    }

    public void exitCheck(){
        // An empty name blocks leaving: the user gets a toast and the error sound, and the
        // activity stays open.
        if (settings.getUsername().isEmpty()) {
            CustomToast("You should choose an username!","",false);
            errorSound();
        } else {
            nextSound();
            finish();
        }
    }

    public void Exit(View v){
        exitCheck();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reaches this handler. Default back handling ends in the empty onBackPressed
        // below, so calling super does not close the screen and exitCheck decides.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            exitCheck();
        }
        return super.onKeyDown(keyCode,  event);
    }

    public void nextSound(){
        final MediaPlayer nextPlayer = MediaPlayer.create(this,R.raw.next);
        nextPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                nextPlayer.release();
            }
        });
        nextPlayer.start();
    }

    /**
     * With this empty, the system back action never closes the screen by itself, and exiting
     * always goes through exitCheck.
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * friends decides whether a pointer triangle is shown, and an align containing "derecha" picks
     * trianguloD while anything else picks trianguloI. Both triangles are hidden first so at most
     * one is visible.
     */
    public void CustomToast(String txt,String align,boolean friends){
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.toast,(ViewGroup)findViewById(R.id.toast_layout_root));
        ImageView trianguloD = (ImageView) layout.findViewById(R.id.trianguloD);
        ImageView trianguloI = (ImageView) layout.findViewById(R.id.trianguloI);
        trianguloD.setVisibility(View.GONE);
        trianguloI.setVisibility(View.GONE);
        if(friends){
            if(align.contains("derecha")){
                trianguloD.setVisibility(View.VISIBLE);
            }
            else{
                trianguloI.setVisibility(View.VISIBLE);
            }
        }
        TextView text = (TextView) layout.findViewById(R.id.toastTxt);
        text.setText(txt);

        final Toast toast = new Toast(getApplicationContext());
        if(friends)
            toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 100, 0);
        else
            toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 100, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // ID from XML
            case R.id.action_settings:
                // The action bar item leaves through the same username check as the back key.
                exitCheck();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private class QuickChannelChange extends AsyncTask<String,Integer,Long> {

        @Override
        protected Long doInBackground(String... path) {
            // On a worker thread, this adds 10 every 50 ms while the upper flag is set, so a
            // one-second hold moves 1000 to about 1200. The lower loop then subtracts the same way
            // while its flag is set.
            while(acontar){
                channelNumber = channelNumber +10;
                publishProgress(channelNumber);
                SystemClock.sleep(50);
            }
            while(adescontar){
                channelNumber = channelNumber -10;
                publishProgress(channelNumber);
                SystemClock.sleep(50);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread, so the label can be updated here with the published value.
            checkChannel(progress[0]);
        }

        protected void onPostExecute(Long result) {
        }
    }
}
