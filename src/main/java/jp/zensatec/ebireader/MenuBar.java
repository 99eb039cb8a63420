/*
 * Shows a bar of seven buttons: five open the shop, book viewer, settings, trunk room and local
 * shelf, and two, shrink and expand, change the bar's own state. The bar has three states held in
 * menuMode: hidden, shrunk to the expand button alone, and expanded. Every state change goes
 * through setMenuMode, which sets child visibility, enables buttons from disbleMask and takes
 * showAlways into account. A click first goes to callback, which asks the registered
 * MenuBarHandler when the button's bit is in callbackMask; onClick runs the bar's default action
 * only when the handler does not consume it. The buttons are looked up by init, which the
 * constructor taking an AttributeSet calls, so methods that touch buttons rely on that having run.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.zensatec.ebireader.bookshelf.MyShelfActivity;
import jp.zensatec.ebireader.bookshelf.TrunkroomActivity;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.bookviewer.MenuBarHandler;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;

public class MenuBar extends LinearLayout implements View.OnClickListener{
    
    private final String LOG_TAG        = "MenuBar";
    
    /////////////////////////////////////////////////////////////////////////
    //////////////////////// CONSTANTS //////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    
    public static final boolean MENUDEFSHOWALWAYS   = true;
    
    /**
     * Each button id is a single distinct bit, so several can be OR-ed into callbackMask or
     * disbleMask and tested with AND; for example SHOP | TRUNK is 0x12. The same value is handed
     * to MenuBarHandler.onMenuBarClick to say which button was pressed.
     */
    public static final int MENUBUTTON_SHOP         = 0x00000002;       // Shop Button
    public static final int MENUBUTTON_SETTING      = 0x00000004;       // Setting Button
    public static final int MENUBUTTON_BOOKVIEW     = 0x00000008;       // View Button
    public static final int MENUBUTTON_TRUNK        = 0x00000010;       // Trunk Button
    public static final int MENUBUTTON_LOCAL        = 0x00000020;       // Local Button
    public static final int MENUBUTTON_SHRINK       = 0x00000040;       // Shrink Button
    public static final int MENUBUTTON_EXPAND       = 0x00000080;       // Expand Button
    
    /**
     * Values of menuMode; after construction, setMenuMode is the only method that changes it.
     */
    private static final int MENU_HIDE                  = 0x00;         // menu hidden
    private static final int MENU_SHRINK                = 0x01;         // only the expand button shown
    private static final int MENU_EXPAND                = 0x02;         // all buttons shown
    
    /////////////////////////////////////////////////////////////////////////
    //////////////////////////////  Members  ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    
    private Context         context;
    // buttons
    private Button          shopButton;
    private Button          settingButton;
    private Button          bookButton;
    private Button          trunkButton;
    private Button          localButton;
    private Button          shrinkButton;
    private Button          expandButton;
    // button labels
    private String          shopButtonText;
    private String          settingButtonText;
    private String          bookButtonText;
    private String          trunkButtonText;
    private String          localButtonText;
    
    // menu state
    private int             menuMode;
    /**
     * When true, closing the bar leaves it shrunk to the expand button instead of hiding it, and
     * the expanded bar shows the shrink button.
     */
    private boolean         showAlways;
    
    /**
     * Bits of the buttons whose clicks are first offered to handler; see callback.
     */
    private int             callbackMask;
    /**
     * Bits of the buttons to disable; read only when setMenuMode applies MENU_EXPAND.
     */
    private int             disbleMask;
    
    /**
     * When true the shop button opens the shop page at once; when false it asks through a dialog
     * first.
     */
    private boolean         mConfirmAccessNetwork;
    
    /**
     * Receives shop and click callbacks; while it is null, callback returns false and every click
     * runs its default action.
     */
    private MenuBarHandler  handler;
    
    /////////////////////////////////////////////////////////////////////////
    //////////////////////////  Constructor  ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    
    public MenuBar(Context c) {
        super(c);
        
        // Fields
        shopButton      = null;
        settingButton   = null;
        bookButton      = null;
        trunkButton     = null;
        localButton     = null;
        shrinkButton    = null;
        expandButton    = null;
        
        shopButtonText      = null;
        settingButtonText   = null;
        bookButtonText      = null;
        trunkButtonText     = null;
        localButtonText     = null;
        
        // menuMode starts as MENU_SHRINK even though nothing here shows the bar; from this state
        // the first toggleMenu or showMenu expands it.
        menuMode    = MENU_SHRINK;
        showAlways  = false;
        
        callbackMask = 0;
        disbleMask   = 0;
        mConfirmAccessNetwork = false;
        
        handler     = null;
        
        context = c;
       } 
    
    public MenuBar(Context c, AttributeSet attrs) {
        super(c, attrs);
        
        // Fields
        shopButton      = null;
        settingButton   = null;
        bookButton      = null;
        trunkButton     = null;
        localButton     = null;
        shrinkButton    = null;
        expandButton    = null;
        
        shopButtonText      = null;
        settingButtonText   = null;
        bookButtonText      = null;
        trunkButtonText     = null;
        localButtonText     = null;
        
        // Same starting state as the one-argument constructor; init then inflates the buttons and
        // hides the bar.
        menuMode    = MENU_SHRINK;
        showAlways  = false;
        
        callbackMask    = 0;
        disbleMask      = 0;
        mConfirmAccessNetwork = false;
        
        handler = null;
        
        // Read context
        context = c;
        
        init(c, attrs);
    }
    
    private void init(Context c, AttributeSet attrs) {
        
        LayoutInflater inflater = LayoutInflater.from(c);
        // Passing this with attachToRoot true adds the layout's views as children of this bar, so
        // the findViewById calls below find them.
        inflater.inflate(R.layout.menubar, this, true);
        
        // set up the buttons
        shopButton      = (Button) findViewById(R.id.shop_button);
        shopButton.setOnClickListener(this);
        // The label is captured from the layout so setShowMenuString(true) can restore it after
        // setShowMenuString(false) has blanked it.
        shopButtonText = shopButton.getText().toString();
        
        settingButton   = (Button) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(this);
        settingButtonText = settingButton.getText().toString();
        
        bookButton      = (Button) findViewById(R.id.book_button);
        bookButton.setOnClickListener(this);
        bookButtonText = bookButton.getText().toString();
        
        trunkButton     = (Button) findViewById(R.id.trunk_button);
        trunkButton.setOnClickListener(this);
        trunkButtonText = trunkButton.getText().toString();
        
        localButton     = (Button) findViewById(R.id.local_button);
        localButton.setOnClickListener(this);
        localButtonText = localButton.getText().toString();
        
        // No label is saved for the shrink and expand buttons, so setShowMenuString(true) does not
        // put their text back.
        shrinkButton    = (Button) findViewById(R.id.shrink_button);
        shrinkButton.setOnClickListener(this);
        
        expandButton    = (Button) findViewById(R.id.expand_button);
        expandButton.setOnClickListener(this);
        
        // The bar starts hidden whatever menuMode says; a later setMenuMode call to shrink or
        // expand makes it visible.
        setVisibility(View.GONE);
        
        // button icons
        Drawable img;
        
        // setCompoundDrawables draws a drawable with the bounds it already has, so each icon is
        // first given 48 by 48 pixel bounds; the second argument places it above the text.
        img = c.getResources().getDrawable(R.drawable.bookbg);
        img.setBounds(0, 0, 48, 48);
        bookButton.setCompoundDrawables(null, img, null, null);
        
        img = c.getResources().getDrawable(R.drawable.localbg);
        img.setBounds(0, 0, 48, 48);
        localButton.setCompoundDrawables(null, img, null, null);
        
        img = c.getResources().getDrawable(R.drawable.trunkbg);
        img.setBounds(0, 0, 48, 48);
        trunkButton.setCompoundDrawables(null, img, null, null);
        
        img = c.getResources().getDrawable(R.drawable.settingbg);
        img.setBounds(0, 0, 48, 48);
        settingButton.setCompoundDrawables(null, img, null, null);
        
        img = c.getResources().getDrawable(R.drawable.shopbg);
        img.setBounds(0, 0, 48, 48);
        shopButton.setCompoundDrawables(null, img, null, null);
        
        img = c.getResources().getDrawable(R.drawable.shrinkbg);
        img.setBounds(0, 0, 48, 48);
        shrinkButton.setCompoundDrawables(null, img, null, null);
        
        img = c.getResources().getDrawable(R.drawable.expandbg);
        img.setBounds(0, 0, 48, 48);
        expandButton.setCompoundDrawables(null, img, null, null);
        
    }
    
    /**
     * Replaces any handler set earlier; passing null turns all callbacks off.
     */
    public synchronized void addHandler(MenuBarHandler h){
        
        handler = h;
        
    }
    
    /**
     * Adds bits without clearing others; with callbackMask 0x02, setCallback(0x10) leaves 0x12.
     */
    public void setCallback(int m){
        
        callbackMask = callbackMask | m;

    }
    
    /**
     * Clears only the given bits; 0x12 with resetCallback(0x02) leaves 0x10, and bits that were
     * not set are unaffected.
     */
    public void resetCallback(int m){
        
        callbackMask = callbackMask & ~m;

    }
    
    /**
     * The three checks run in order, and each can change the state the next one sees. Turning
     * showAlways on while the bar is not visible shrinks it into view; turning it off while the
     * bar is visible hides it, after which isOpen is false. If the bar is still expanded,
     * MENU_EXPAND is applied again so the shrink button appears or disappears to match the new
     * setting.
     */
    public void setShowAlways(boolean mode){
        
        this.showAlways = mode;
        
        if(showAlways  && getVisibility() != View.VISIBLE){
            
            setMenuMode(MENU_SHRINK);
            
        }

        if(!showAlways && getVisibility() != View.GONE ){
          
            setMenuMode(MENU_HIDE);
            
        }
        
        if(isOpen()){
            
            setMenuMode(menuMode);
            
        }
        
    }
    
    /**
     * Adds bits to disbleMask. Enabled states are applied only when expanding, so an expanded bar
     * is refreshed at once; a shrunk or hidden bar picks up the change on its next expand.
     */
    public void setDisable(int m){
        
        disbleMask = disbleMask | m;
        
        if(isOpen()){
            
            setMenuMode(menuMode);
            
        }

    }
    
    /**
     * Clears bits from disbleMask, refreshing an expanded bar the same way setDisable does.
     */
    public void resetDisable(int m){
        
        disbleMask = disbleMask & ~m;
        
        if(isOpen()){
            
            setMenuMode(menuMode);
            
        }

    }
    
    public void setConfirmAccessNetwork(boolean f){
        
        mConfirmAccessNetwork = f;
        
    }
    
    /**
     * From the expanded state it closes to MENU_SHRINK when showAlways is set and to MENU_HIDE
     * otherwise; from either closed state it expands.
     */
    public void toggleMenu(){
        
        if(showAlways){
            
            if(menuMode == MENU_EXPAND){
                
                setMenuMode(MENU_SHRINK);
                
            } else{
                
                setMenuMode(MENU_EXPAND);
                
            }
            
        } else{
            
            if(menuMode == MENU_EXPAND){
                
                setMenuMode(MENU_HIDE);
                
            } else{
                
                setMenuMode(MENU_EXPAND);
                
            }
            
        }
        
    }
    
    /**
     * Expands unless already expanded, skipping a redundant setMenuMode.
     */
    public void showMenu(){
        
        if(menuMode != MENU_EXPAND){
            
            setMenuMode(MENU_EXPAND);
            
        }
        
    }
    
    /**
     * Closes to the state that showAlways calls for, calling setMenuMode only if the bar is not
     * already in it.
     */
    public void hideMenu(){
        
        if(showAlways){
            
            if(menuMode != MENU_SHRINK){
                
                setMenuMode(MENU_SHRINK);
                
            }
            
        } else {
            
            if(menuMode != MENU_HIDE){
                
                setMenuMode(MENU_HIDE);
                
            }
            
        }
        
    }
    
    /**
     * Only the expanded state counts as open; a shrunk bar is visible but not open.
     */
    public boolean isOpen(){
        
        return (menuMode == MENU_EXPAND?true:false);
        
    }
    
    /**
     * True puts back the five labels read in init and sets every icon padding to 0; false blanks
     * all seven labels so only icons remain.
     */
    public void setShowMenuString(boolean showString){
    	
    	if ( showString ) {
    		shopButton.setText(shopButtonText);
    		shopButton.setCompoundDrawablePadding(0);    		
    		settingButton.setText(settingButtonText);
    		settingButton.setCompoundDrawablePadding(0);
    		bookButton.setText(bookButtonText);
    		bookButton.setCompoundDrawablePadding(0);
    		trunkButton.setText(trunkButtonText);
    		trunkButton.setCompoundDrawablePadding(0);
    		localButton.setText(localButtonText);
    		localButton.setCompoundDrawablePadding(0);
    		shrinkButton.setCompoundDrawablePadding(0);
    		expandButton.setCompoundDrawablePadding(0);
    	} else {
    		shopButton.setText(null);
    		settingButton.setText(null);
    		bookButton.setText(null);
    		trunkButton.setText(null);
    		localButton.setText(null);
    		shrinkButton.setText(null);
    		expandButton.setText(null);
    		// pre-Honeycomb devices: pull the icons together with a negative padding
    		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
    			// On newer versions the padding is left as it was, for example 0 from an earlier
    			// call with true.
    			shopButton.setCompoundDrawablePadding(-14);
    			settingButton.setCompoundDrawablePadding(-14);
    			bookButton.setCompoundDrawablePadding(-14);
    			trunkButton.setCompoundDrawablePadding(-14);
    			localButton.setCompoundDrawablePadding(-14);
    			shrinkButton.setCompoundDrawablePadding(-14);
    			expandButton.setCompoundDrawablePadding(-14);
    		}
    	}
    }
    
    /**
     * Switches the EXPAND button icon between the normal and the transparent image.
     * @param visible
     */
    public void setExpandVisible( boolean visible ){
        // setCompoundDrawablesWithIntrinsicBounds sizes the new icon to its own size, so the lines
        // below re-read it and force the same 48 by 48 bounds as the other icons.
        if (visible) {
            expandButton.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.expandbg, 0, 0);
        } else {
            expandButton.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.expand_trans, 0, 0);
        }
        Drawable[] images = expandButton.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
        // the top icon set above.
        images[1].setBounds(new Rect(0, 0, 48, 48));
        expandButton.setCompoundDrawables(null, images[1], null, null);
    }
    
    /**
     * MENU_HIDE hides only the bar itself and leaves child visibility untouched, which is why both
     * other cases set every child explicitly.
     */
    private void setMenuMode(int mode){
        
        switch(mode){
        
        case MENU_HIDE:
            
            setVisibility(View.GONE);
            break;
            
        case MENU_SHRINK:
            
            // Shrinking does not touch enabled states; they are set again on the next expand.
            shopButton.setVisibility(View.GONE);
            bookButton.setVisibility(View.GONE);
            settingButton.setVisibility(View.GONE);
            trunkButton.setVisibility(View.GONE);
            localButton.setVisibility(View.GONE);
            shrinkButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.VISIBLE);
            
            setVisibility(View.VISIBLE);
            break;
        
        case MENU_EXPAND:
            
            // Each button is enabled unless its bit is in disbleMask; with disbleMask 0x0C the
            // setting and book buttons are disabled and the rest enabled.
            shopButton.setEnabled((disbleMask & MENUBUTTON_SHOP)==0);
            bookButton.setEnabled((disbleMask & MENUBUTTON_BOOKVIEW)==0);
            settingButton.setEnabled((disbleMask & MENUBUTTON_SETTING)==0);
            trunkButton.setEnabled((disbleMask & MENUBUTTON_TRUNK)==0);
            localButton.setEnabled((disbleMask & MENUBUTTON_LOCAL)==0);
            
            shopButton.setVisibility(View.VISIBLE);
            bookButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
            trunkButton.setVisibility(View.VISIBLE);
            localButton.setVisibility(View.VISIBLE);
            // The shrink button is shown only when showAlways is set; otherwise closing is left to
            // toggleMenu or hideMenu, which hide the whole bar. The expand button stays hidden
            // while expanded in both cases.
            if(showAlways){
                
                shrinkButton.setVisibility(View.VISIBLE);
                expandButton.setVisibility(View.GONE);
               
            } else{
                
                shrinkButton.setVisibility(View.GONE);
                expandButton.setVisibility(View.GONE);
                
            }
            
            setVisibility(View.VISIBLE);
            break;
            
        }
        
        // The mode is recorded after the views are updated; a value outside the three cases leaves
        // the views alone but is still stored.
        menuMode = mode;
        
    }

    /**
     * Buttons are told apart by identity against the fields set in init. Each branch asks callback
     * first and runs its default action only when the handler did not consume the click.
     */
    public void onClick(View v) {
        
        if(v == shopButton){
            
            if(!callback(MENUBUTTON_SHOP)){
                
                String s = null;
                if(handler != null){
                    // The handler supplies a query string for the current book; if it returns
                    // null, shopBookUrl is set to null below and the dialog offers no book button.
                    s = handler.onShopClick();
                    if(Build.TEST_MODE){
                        Log.d(LOG_TAG,"Shop click: id="+s);
                    }
                }
                // Both URLs start from the shopMenuButton string. The top URL gets the device and
                // affiliate parameters after '?', while the book URL puts the handler's query
                // first, so a query x=1 gives base?x=1&deviceid=...&affil=.... The values are kept
                // in fields because the dialog listeners read them later, when a button is
                // pressed.
                shopUrl = getResources().getString(R.string.shopMenuButton);
                shopUrl += "?";
                shopUrl += "deviceid=07&affil=" + Utils.getAffil(context,Build.TEST_MODE);
                shopBookUrl = getResources().getString(R.string.shopMenuButton);
                if(s != null){
                    shopBookUrl += "?" + s + "&";
                    shopBookUrl += "deviceid=07&affil=" + Utils.getAffil(context,Build.TEST_MODE);
                }else{
                    shopBookUrl = null;
                }

                if(Build.TEST_MODE){
                    Log.d(LOG_TAG,"Shop url="+shopUrl);
                }
                if(Build.TEST_MODE){
                    Log.d(LOG_TAG,"Shop bookurl="+shopBookUrl);
                }
                
                // open the shop directly, or ask first
                if(mConfirmAccessNetwork){
                	
                    // The cast assumes the bar sits in an Activity; any exception from the cast or
                    // from starting the viewer is swallowed and printed only when Build.TEST_MODE
                    // is set.
                    try{
                        
                        ((Activity)context).startActivity(
                                new Intent(Intent.ACTION_VIEW, 
                                        Uri.parse(shopUrl))
                                );
                        
                    } catch(Exception e){
                        
                        if(Build.TEST_MODE){
                            e.printStackTrace();
                        }
                        
                    }
                    
                } else {
                    // The neutral button opens the shop top and the negative button only closes
                    // the dialog; the positive book button is added only when shopBookUrl is not
                    // null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.menu_shop_msg))
                            .setNeutralButton(
                                    R.string.shop_open_top,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                ((Activity) context)
                                                        .startActivity(new Intent(
                                                                Intent.ACTION_VIEW, Uri
                                                                        .parse(shopUrl)));

                                            } catch (Exception e) {

                                                if (Build.TEST_MODE) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }).setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            
                                        }
                                    });
                    if (shopBookUrl != null) {
                        builder.setPositiveButton(R.string.shop_open_book,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            ((Activity) context)
                                                    .startActivity(new Intent(
                                                            Intent.ACTION_VIEW, Uri
                                                                    .parse(shopBookUrl)));

                                        } catch (Exception e) {

                                            if (Build.TEST_MODE) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                });
                    }
                    builder.show();
                	
                }
                
            }
            
        } else if(v == bookButton){
            
            // Starts the book viewer for a result with request code 0; FLAG_ACTIVITY_CLEAR_TOP
            // reuses an instance already in the task and finishes the activities above it.
            if(!callback(MENUBUTTON_BOOKVIEW)){
                
                Intent intent = new Intent(context,BookViewActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity)context).startActivityForResult(intent,0);
                
            }

            
        } else if(v == settingButton){
            
            if(!callback(MENUBUTTON_SETTING)){
                
                // The settings, trunk room and local shelf buttons follow the same pattern, using
                // startActivity with no result.
                Intent intent = new Intent(context,PrefsMainActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity)context).startActivity(intent);
                
            }
            
        } else if(v == trunkButton){
            
            if(!callback(MENUBUTTON_TRUNK)){
                
                Intent intent = new Intent(context,TrunkroomActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity)context).startActivity(intent);
                
            }
            
        } else if(v == localButton){
            
            if(!callback(MENUBUTTON_LOCAL)){
                
                Intent intent = new Intent(context,MyShelfActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity)context).startActivity(intent);
                
            }

        } else if(v == shrinkButton){
            
            if(!callback(MENUBUTTON_SHRINK)){
                
                // The default goes straight to MENU_SHRINK, whatever showAlways is.
                setMenuMode(MENU_SHRINK);
                
            }
            
        } else if(v == expandButton){
            
            if(!callback(MENUBUTTON_EXPAND)){
                
                setMenuMode(MENU_EXPAND);
                
            }
            
        }
        
    }
    
    /**
     * Returns false, letting the default run, when no handler is set or the button's bit is not in
     * callbackMask. With callbackMask 0x10, a trunk click calls handler.onMenuBarClick(0x10) and
     * its return value decides; a shop click goes straight to the default.
     */
    private boolean callback(int m){
     
        boolean consumed = false;

        if(handler != null && (callbackMask & m) != 0){
            consumed = handler.onMenuBarClick(m);
        }
        return consumed;
        
    }
    
    /**
     * Both are written on each shop click and read by the dialog listeners afterwards.
     */
    private String shopUrl;
    private String shopBookUrl;
}
