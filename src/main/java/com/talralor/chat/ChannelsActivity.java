/*
 * Fetches the chat channel list from the server in a background task, parses the XML reply into
 * Channel objects and shows them in a list; tapping a row opens the chat for that channel. Network
 * state is checked before each fetch, and when there is none the list is hidden and a connect
 * button is shown so the user can retry. Parsed channels are added to CustomListViewValuesArr, the
 * same list the adapter was built on, so click positions index straight into it.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChannelsActivity extends Activity {

	SharedPreferences SP;

	/**
	 * Backing list shared with the adapter; onPostExecute appends to it and the click listener
	 * reads from it by position.
	 */
	public ArrayList<Channel> CustomListViewValuesArr = new ArrayList<Channel>(); 
    ListView lv;
    Button connect;
    
    public CustomAdapterChannels adapter;
    
	// Utils
	Utils utils;
	
    // Images
    ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channels);
		
		// View elements
		connect = (Button) findViewById(R.id.channels_list_connect);
		lv = (ListView) findViewById(R.id.channels_list_view);
		
		// App data
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Utils
		utils = new Utils(this);
		
		// Images
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		setTitle("Canales de chat");
		
		getActionBar().setIcon(R.drawable.ic_chats);
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setDisplayShowHomeEnabled(true);
        
        /**************** Create Custom Adapter *********/
        adapter = new CustomAdapterChannels(this, CustomListViewValuesArr, getResources(), imageLoader, utils);
		
		// Without a network the fetch is skipped, the list is hidden and the connect button is
		// shown; that button's listener repeats the same check and fetch.
		if (isNetworkConnected()) {
			// Get channels list
			new GetChannelsList().execute("");
		} else {
			Toast.makeText(this, "No hay conexi\u00f3n a Internet", Toast.LENGTH_SHORT).show();
			lv.setVisibility(View.GONE);
			connect.setVisibility(View.VISIBLE);
		}
		
		/******************  ListView  Item Click Listener ****************/ 
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        // position comes from the adapter built on CustomListViewValuesArr, so get(position)
	        // returns the tapped channel.
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	             
	             // ListView Clicked item value
	             Channel  selectedItem = CustomListViewValuesArr.get(position);
	             
	             Toast
	                .makeText(getBaseContext(), selectedItem.getTitle(), Toast.LENGTH_SHORT)
	                .show();

	             // Open the selected channel
	             localStartActivity(selectedItem);
	
	        }
	  
       });
        
        /******************  Connect Button Click Listener ****************/ 
        connect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (isNetworkConnected()) {
					// Get channels list
					new GetChannelsList().execute("");
				} else {
					Toast.makeText(ChannelsActivity.this, "No hay conexi\u00f3n a Internet", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
        
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        
        int id = item.getItemId();
        // The settings item is consumed with no action; home acts as back.
        if (id == R.id.action_settings) {
            response = true;
        }
        else if(id == android.R.id.home){
            onBackPressed();
            response = true;
        }
        else {
        	response = super.onOptionsItemSelected(item);
        }
        
        return response;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	/*****************  Open the chat for the selected channel ****************/
	public void localStartActivity(Channel selectedItem) {
		
		// The whole Channel goes as an intent extra under the key "channel", so Channel must be
		// Serializable or Parcelable for this call to compile.
		Intent i = new Intent(getBaseContext(), ChatActivity.class);
		i.putExtra("channel", selectedItem);
		startActivity(i);
		
	}
	
	/**
     * Async task to load channels list
     * */
    private class GetChannelsList extends AsyncTask<String, Void, String> {

        /**
         * The dialog is created with the task, so each execute call gets its own dialog bound to
         * this activity.
         */
        private ProgressDialog dialog = new ProgressDialog(ChannelsActivity.this);
    	
        @Override
        protected void onPreExecute() {
        	
        	dialog.setMessage("Espera un momento");
            dialog.show();

        }

        @Override
        protected String doInBackground(String... url) {

            // Any failure while posting leaves strResponse empty, which onPostExecute reports as
            // an empty response rather than as an error.
            String strResponse = "";
            
            // The request posts the stored uid; if none was saved, getData sends the literal text
            // "null".
            try {
            	
            	// Conectamos con el server
            	strResponse = Utils.postData(MainActivity.server + "channels/get_list", "uid=" + getData("uid"));
            	
            } catch (Exception e) {
            	
            	try {
	                Log.e("tag","error", e);
	                
	            } catch (Exception ee) {
	                Log.e("tag","error", ee);
	            }
            	
            }
            
            return strResponse;

	  }

      @Override
	  protected void onPostExecute(String result) {

          // Dismiss the progress dialog
          if(dialog.isShowing()){
              dialog.dismiss();
          }
          
          // The result is compared as plain text: "INVALID DATA" is treated as an error reply, an
          // empty string means the request failed or returned nothing, and anything else is parsed
          // as XML.
          if (result.equals("INVALID DATA")) {
          	
          	Toast
      		.makeText(ChannelsActivity.this, "ERROR en GetChannelsList", Toast.LENGTH_SHORT)
      		.show();
          	
          } else if(result.equals("")) {
          	
          	Toast
      		.makeText(ChannelsActivity.this, "Respuesta vacia en GetChannelsList", Toast.LENGTH_SHORT)
      		.show();
          	
          } else {
        	  
        	  // Parse XML response
        	  XMLParser parser = new XMLParser();
        	  String xml = result;
        	  
        	  Document doc = parser.getDomElement(xml);
        	  // Each <channel> element is read for its id, name, online_users and icon children.
        	  NodeList nl = doc.getElementsByTagName("channel");

        	// looping through all <channel> nodes
           	 for (int i = 0; i < nl.getLength(); i++) try {
           		 
           	     Element e = (Element) nl.item(i);
           	     
           		 // parseInt throws on a missing or non-numeric id or online_users; that channel
           		 // is logged and skipped, and the others are still listed.
           		 Integer channelId = Integer.parseInt(parser.getValue(e, "id"));
           		 String title = parser.getValue(e, "name").toString();
           		 Integer onlineUsers = Integer.parseInt(parser.getValue(e, "online_users"));
           		 // The icon value is appended to MainActivity.server to build the image URL.
           		 String iconUrl = MainActivity.server + parser.getValue(e, "icon").toString();
           		 
           		Channel channel = new Channel();
           		channel.setId(channelId);
           		channel.setTitle(title);
           		channel.setOnlineUsers(onlineUsers);
           		channel.setIconUrl(iconUrl);
           		
           		// Add obj to array
           		CustomListViewValuesArr.add(channel);
           		            
           	 } catch (NumberFormatException ex) {
           		 Log.e("tag", "error", ex);
           	 }
        	  
        	  // Setting the adapter after the loop shows all parsed channels at once; the list
        	  // then takes the place of the connect button.
        	  lv.setAdapter(adapter);
        	  
        	  lv.setVisibility(View.VISIBLE);
              connect.setVisibility(View.GONE);
                  	  
          }

      }
      
    }
	
	/**
	 * Get SharedPreferences for a key
	 * @param varName
	 * @return
	 */
	public String getData(String varName) {
		
        // A missing key yields the text "null", not a Java null, so callers can use equals without
        // a null check.
        String varData = SP.getString(varName, "null");
            
        return varData;
        
    }
	
	/**
	 * Check if network is connected
	 * 
	 * @return true if connected, false otherwise
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that an active network exists; it does not test whether the server is
		// reachable.
		return cm.getActiveNetworkInfo() != null;
	}
	
}
