/*
 * Starts the game only after its resources are in place: Init unpacks game.xml from the APK
 * assets, reads the settings element into fields, then hands the download link and flags to
 * ResourcesManager, whose success callback calls startGame and so the superclass Init. Any failure
 * while unpacking or parsing shows an error dialog, and cancelling it ends the activity. Flurry
 * sessions bracket onStart and onStop unless otherMarketsVersion is true. The static helpers run
 * their work through post and reach the live activity through self().
 */
package com.telvinix.SnarkBusters2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.Welberex.WelberexSubscriber.SubscriberActivity;
import com.telvinix.RateMyAppActivity;
import com.telvinix.Utils;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.resourcesmanager.ResourcesManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends com.telvinix.sf.MainActivity {

	/**
	 * Chosen in parseGameXml: use_billing="true" gives Billing, else demo="true" gives Lite,
	 * otherwise the default Full stays.
	 */
	enum AppVersion {
		Lite,
		Billing,
		Full
	}
	protected final String GAME_XML = "game.xml";
    protected final String GAME_PACK = "game.pack";
    protected final String RESOURCES_PACK = "resources.pack";
    private LinearLayout layout;
    private boolean otherMarketsVersion;
    private File versionFlag;
    private String downloadLink;
    private String downloadLinkLite;
    private AppVersion appVersion = AppVersion.Full;
	private String purchaseId = "";
	private boolean kindleFire;
	private boolean checkWiFi;
	
	@Override
	protected void Init() {
		layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		versionFlag = new File(this.getExternalFilesDir(), "version.txt");
		// When the .loadmain marker exists, unpacking is skipped and the game.xml already in the
		// external files directory is parsed instead.
		boolean loadMain = new File(this.getExternalFilesDir(), ".loadmain").exists();
		try {
			if(!loadMain) {
				Utils.unpackAssetsFile(GAME_XML, this, this.getExternalFilesDir());
			}
			// The return after onError keeps ResourcesManager from being set up with values that
			// were never parsed.
			parseGameXml();
		} catch (Exception ex) {
			onError(ex.getMessage());
			return;
		}
		// Only the version file's name is passed, not its full path; a download failure finishes
		// the activity.
		ResourcesManager.init(downloadLink, getExternalFilesDir().getPath(), versionFlag.getName(),
				!kindleFire, checkWiFi, "", this, new ResourcesManager.ResourceManagerCallback() {

					@Override
					public void downloadSucessfull() {
						startGame();
					}

					@Override
					public void downloadFailed() {
						finish();
					}});
		ResourcesManager.checkResources(); 
	}

	@Override
	protected void onStart() {
    	if (!otherMarketsVersion) {
    		FlurryAgentWrapper.startSession(this);
    	}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (!otherMarketsVersion) {
    		FlurryAgentWrapper.endSession(this);
    	}
		super.onStop();
	}

	

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Posted to the layout so the dialog is built on the UI thread; cancelling it closes the
	 * activity.
	 */
	private void onError(final String message) {
		layout.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		   		builder.setMessage(message)
		   			   .setTitle("Error")
		   		       .setCancelable(true)
		   		       .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							MainActivity.this.finish();
						}
					});
		   		AlertDialog alertDialog = builder.create();
		   		alertDialog.show();
			}
		});
   	}


	protected void startGame() {
		// All three must match: the kindle_fire setting, manufacturer "Amazon" and model "Kindle
		// Fire".
		if (kindleFire && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) {
			this.setBackBufferColorDepth(24);
		}
		// Superclass startup runs only here, after resources are ready, not in the overridden
		// Init.
		super.Init();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwarded first so ResourcesManager can react to results of activities it launched.
		ResourcesManager.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void parseGameXml() throws ParserConfigurationException, SAXException, IOException {
   		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Every external entity resolves to empty input, so a referenced DTD is never fetched or
		// read.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
        Document document = builder.parse(new File(getExternalFilesDir(), GAME_XML));
        // Only top-level nodes are scanned, so settings must be the root element; the break stops
        // at the first match.
        NodeList list = document.getChildNodes();
        boolean demo = false;
        boolean billing = false;
        for (int i = 0; i < list.getLength(); ++i) {
        	Node node = list.item(i);
        	if (node.getNodeName().equals("settings")) {
        		NamedNodeMap attributes = node.getAttributes();
        		Node targetAttribute = attributes.getNamedItem("download_link");
        		if (targetAttribute != null) {
        			downloadLink = targetAttribute.getNodeValue();
        		}
        		targetAttribute = attributes.getNamedItem("download_link_lite");
        		if (targetAttribute != null) {
        			downloadLinkLite = targetAttribute.getNodeValue();
        		}
        		targetAttribute = attributes.getNamedItem("purchase_game_id");
        		if (targetAttribute != null) {
        			purchaseId = targetAttribute.getNodeValue();
        		}
        		targetAttribute = attributes.getNamedItem("demo");
        		// Only the exact string "true" sets a flag; any other value or a missing attribute
        		// leaves it false.
        		if (targetAttribute != null && targetAttribute.getNodeValue().equals("true")) {
        			demo = true;
        		}
        		targetAttribute = attributes.getNamedItem("use_billing");
        		if (targetAttribute != null && targetAttribute.getNodeValue().equals("true")) {
        			billing = true;
        		}
				targetAttribute = attributes.getNamedItem("kindle_fire");
				if (targetAttribute != null && targetAttribute.getNodeValue().equals("true")) {
					kindleFire = true;
				}
				targetAttribute = attributes.getNamedItem("check_wifi");
				if (targetAttribute != null && targetAttribute.getNodeValue().equals("true")) {
					checkWiFi = true;
				}
        		// Billing is tested first, so a file with both use_billing and demo set to "true"
        		// yields Billing.
        		if (billing) {
        			appVersion = AppVersion.Billing;
        		} else if (demo) {
        			appVersion = AppVersion.Lite;
        		}
        		break;
        	}
        }
		
	}
	
	@Override
	protected void onDestroy() {
		// Exits the whole process without calling super.onDestroy.
		System.exit(0);
	}
	
    /**
     * Launches a fresh MainActivity with FLAG_ACTIVITY_CLEAR_TOP and then kills the current
     * process.
     */
    public static void restartGame() {
        Intent intent = new Intent(self(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        self().startActivity(intent);
        System.exit(0);
    }
    
	public static void subscribe(final String gameName) {
		// The subscriber screen is opened from a posted Runnable rather than directly on the
		// calling thread.
		post(new Runnable() {
			public void run() {
				SubscriberActivity.subscribe(self(), gameName);	    	
			}
		});
	}
    
	public static void rateMyApp(final String header, final String text, final String cancelText, final String rateText, final String remindText) {
  		post(new Runnable() {
  			@Override
  			public void run() {
  				String rateMyAppLink = "market://details?id=" + self().getPackageName();
  				// Assumes self() is this MainActivity; with kindle_fire set, the Amazon store link
  				// replaces the market link.
  				if (((MainActivity) self()).kindleFire) {
  					rateMyAppLink = "http://www.amazon.com/gp/mas/dl/android?p=" + self().getPackageName();
  				}
  				RateMyAppActivity.rateMyApp(self(), header, text, cancelText, rateText, remindText, rateMyAppLink);
  			}
  		});
  	}
}
