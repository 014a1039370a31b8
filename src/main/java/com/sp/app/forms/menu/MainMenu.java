/*
 * Runs the app's main menu screen and acts as its central controller. The constructor loads the
 * shared icons, builds the menu and creates the shared forms held in static fields. onEvent turns
 * events from those forms into ServiceRequests queued on ServiceDispatcher. Results come back
 * through dispatch(byte,byte,Object), keyed by the same request type, and failures through
 * dispatch(byte,byte,String); both update shared vectors such as friends, selectedFriends, geoTags
 * and pendingList, then refresh the forms. The item a request concerns is parked in the static
 * ServiceRequest.payload or cachedData before enqueueing and read back by the result handler. A
 * thread started by startReportThread wakes every 250 ms to send reports, watch GPS timeouts and
 * refresh the shown form.
 */
package com.sp.app.forms.menu;

import com.sp.app.AppSettings;
import com.sp.app.forms.FileBrowser;
import com.sp.app.forms.alerts.ChoiceAlert;
import com.sp.app.forms.alerts.LogAlert;
import com.sp.app.forms.bookmarks.BookmarkEditForm;
import com.sp.app.forms.bookmarks.BookmarksForm;
import com.sp.app.forms.camera.CameraForm;
import com.sp.app.forms.gis.GisMapForm;
import com.sp.app.forms.gis.LocationForm;
import com.sp.app.forms.gis.MapOverlayPainter;
import com.sp.app.forms.group.ContactSelectForm;
import com.sp.app.forms.group.GroupMembersForm;
import com.sp.app.forms.group.RecipientForm;
import com.sp.app.forms.messages.ComposeMessageForm;
import com.sp.app.forms.messages.MessageDetailForm;
import com.sp.app.forms.messages.MessagesForm;
import com.sp.app.forms.payment.PaymentDialog;
import com.sp.app.forms.payment.PaymentOptionsList;
import com.sp.app.forms.report.LocationReportForm;
import com.sp.app.forms.status.AddressForm;
import com.sp.app.forms.status.ReportStatusForm;
import com.sp.app.services.ServiceRequest;
import com.sp.app.services.map.MapServiceRequest;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.ContactIcons;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.MessageItem;
import com.sp.app.sobjects.ReportData;
import com.sp.app.sobjects.StatusInfo;
import com.sp.app.sobjects.TrackingEvent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.CheckBox;
import lib.com.sp.common.gui.components.items.MenuItem;
import lib.com.sp.common.gui.components.items.TextInputBox;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.menu.SelectableMenu;
import lib.com.sp.common.lang.LanguageResources;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.location.LocationPair;
import lib.com.sp.common.location.LocationService;
import lib.com.sp.common.location.StartPoint;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.sms.SmsSender;
import lib.com.sp.common.utils.PhoneUtils;
import lib.com.sp.common.utils.StringCodec;
import lib.com.sp.common.utils.TextTokenizer;

/**
 * Listens to its own button bar, serves as the Runnable body of the report thread, and acts as the
 * ServiceListener whose dispatch methods receive request results and errors. The location
 * callbacks further down are reached because this instance is passed to requestUpdates.
 */
public final 

class MainMenu extends SelectableMenu
implements ButtonListener, java.lang.Runnable, ServiceListener	
{
   /**
    * Read by the report loop on its own thread and written from the UI thread, hence volatile.
    * startReportThread sets it and stopThread clears it, which ends the loop after the current
    * pass of about 250 ms.
    */
   protected volatile boolean running=false;
   /**
    * The only button added to the bar. Pressing it runs the action id of the highlighted menu
    * item, and the press is ignored while the busy indicator is on.
    */
   private ButtonEvent menuButton=new  ButtonEvent(BaseCanvas.lang.getMessage(36));	
   /**
    * Holds the start criteria and the open LocationService for both the built-in and the Bluetooth
    * receiver. checkGpsTimeout swaps in a fresh instance after a scan times out, so the setup
    * threads fetch it through getLocatorOf each time instead of keeping a reference.
    */
   private LocationPair locator=new LocationPair();
   /**
    * Created anew by event 9. While it is set, its maximum speed and altitude are packed into the
    * provider text of each report in a session, and every valid fix is forwarded to it.
    */
   public LocationReportForm reportForm=null;
   public LocationForm gpsDeviceForm=null;
   /**
    * The shared forms are created once in the constructor and reached statically from elsewhere.
    * cameraForm is built on first use by menu action 13. groupEditForm and bookmarkEditForm are
    * recreated per use and set back to null by the events or results that finish them.
    */
   public static GisMapForm gisForm=null;
   public static GroupMembersForm groupsForm=null;
   public static ContactSelectForm groupSelectForm=null;
   public static SettingsForm settingsForm=null;
   public static FriendsForm friendsForm=null;
   public static CameraForm cameraForm=null;
   public static BookmarksForm bookmarksForm=null;
   public static MessagesForm messagesForm=null;
   public static RecipientForm groupEditForm=null;
   public static BookmarkEditForm bookmarkEditForm=null;
   public static ReportStatusForm statusForm=null;
   public static FileBrowser fileBrowser=null;
   public static ComposeMessageForm composeForm=null;
   /**
    * Raised by menu action 21 just before its reverse-geocoding request. The address result, or
    * the error for that request, sends the SOS text messages and lowers it again, so only that one
    * lookup triggers SMS.
    */
   private boolean sosSmsPending=false;
   /**
    * Counts report-loop passes of about 250 ms while waiting for a fix or a Bluetooth scan.
    * checkGpsTimeout compares it with 120 (about 30 s) or 240 (about 60 s). Starting or cancelling
    * a scan resets it.
    */
   private int gpsWaitTicks=0;
   /**
    * Counts reopen attempts of the built-in receiver. checkGpsTimeout allows three, for the values
    * 0, 1 and 2. From then on, each further timeout asks the user through a choice alert instead.
    */
   private int gpsRetries=0;
   private int updateTicks=1180;
   /**
    * Report period in passes: 240 passes of 250 ms is about one minute. Event 12 recomputes it as
    * 240 times the status interval multiplier, so the multiplier 5 set in the constructor gives
    * 1200 passes, about five minutes, once that event has run.
    */
   private int updateIntervalTicks=240;
   /**
    * Forces a report on the next pass regardless of the tick count. It is set from event handlers
    * and from sendFix on other threads, hence volatile, and updateLocationReport clears it when it
    * sends.
    */
   private volatile boolean updatePending=true;
   private boolean scanning=false;
   /**
    * In SOS mode the next report carries sosFriend, a comma-separated id list such as "u5",
    * instead of all friend ids. The tracking reply then selects and centres on the returned
    * friends before both fields are reset.
    */
   private boolean sosMode=false;
   private String sosFriend="";
   /**
    * Set again when two consecutive fixes differ in time by more than 30 units of getTime. It
    * feeds the tick test that decides whether a report is due.
    */
   private boolean firstFix=true;	  
   private int pendingStartTicks=0;	
   /**
    * Passes since the unread-messages notice was last shown. Above 2400 passes (about ten minutes)
    * the notice repeats, and showNotify resets the count, so returning to the menu restarts the
    * wait.
    */
   private int unreadNoticeTicks=0;
   private boolean pendingStart=false;
   /**
    * Set by event 10. The next report still carries the session token; afterwards the token, this
    * flag, the left status icon and lastFix are cleared, which ends the session.
    */
   private boolean stopRequested=false;
   /**
    * True until the first due pass in updateLocationReport, which sends the start-up request
    * instead of a location report.
    */
   private boolean skipNextReport=true;
   /**
    * Name and address of the remembered Bluetooth receiver, read from app settings.
    * startLocationService reconnects to it when the name is longer than one character, and
    * clearing both forces a new scan.
    */
   private String gpsDeviceName="";
   private String gpsDeviceAddress="";
   /**
    * Chooses between the built-in location API and an external receiver. It is decided in the
    * constructor and cleared by event 38 when the user asks for a Bluetooth scan.
    */
   private boolean gpsSupported=false;
   /**
    * Static, so the payment reminder from the start-up result appears at most once per run, even
    * when the start-up request is sent again.
    */
   public static boolean reminderShown=false;
   /**
    * Set by result 4 after a report form is opened. While non-null it is sent as the third field
    * of each report, and "NaN" is sent without it. hasSession tests it.
    */
   private static String sessionToken=null;
   /**
    * Shared start criteria: setInternal chooses built-in or Bluetooth, and the address and name
    * identify the receiver. The setup threads read it through getGpsCriteria.
    */
   private static StartPoint gpsCriteria=new  StartPoint();
   private GeoFix lastFix=null;	
   /**
    * Each filled by the constructor with three localized labels.
    */
   public static Vector friendStatusTexts=new  Vector(4);
   public static Vector groupStatusTexts=new  Vector(4);
   /**
    * Friend contacts. They are rebuilt from every start-up result, grown by result 8, pruned by
    * result 9 and handed to several forms with setItems.
    */
   public static Vector friends=new  Vector(4);
   public static Vector groupList=new  Vector(4);
   /**
    * Geo-tags, meaning messages whose recipients are "NaN". Result 19 replaces them wholesale,
    * result 17 inserts a newly saved one at index 0, and results 22 and 20 delete entries or mark
    * them read.
    */
   public static Vector geoTags=new  Vector(4);
   /**
    * Unread inbox messages. Result 18 rebuilds the list, keeping only records whose read time is
    * 0, and result 22 deletes from it.
    */
   public static Vector pendingList=new  Vector(4);
   /**
    * The map's places layer; nothing fills it.
    */
   public static Vector pendingRequests=new  Vector(4);
   /**
    * Contacts chosen for the map. Index 0 holds the self contact, so several loops start at 1.
    * ensureSelected stops adding at 11 entries, the same number as the initial capacity.
    */
   public static Vector selectedFriends=new  Vector(11);
   /**
    * Tracking events. The start-up result puts a placeholder with id -1 at the front, and results
    * 11 and 12 add, update or remove entries by id.
    */
   public static Vector trackingEvents=new  Vector(4);

   /**
    * Its item index is set to the selectedFriends index of the contact being shown on the map; 0
    * is the self entry.
    */
   public static MapOverlayPainter mapSelector=new MapOverlayPainter(BaseCanvas.theme);
   /**
    * Message under composition: event 28 creates it with a placeholder title and the recipients,
    * and event 29 adds the typed text and sends it.
    */
   private static Message draftMessage=null;	
   /**
    * Count of unread messages. Result 18 sets it to the pending list size, and result 20 lowers it
    * by one for each message from someone else that is opened.
    */
   private static int unreadCount=0;
   /**
    * The form that many alerts return to. showNotify resets it to this menu, and some handlers
    * point it at the form just opened.
    */
   public static FormContainer currentForm=null;
   public static boolean canGoBack=false;
   /**
    * The one menu, for sendFix.
    */
   private static MainMenu instance=null;
   /**
    * Phone number taken from error 8 or 5 with code 2, without its "p" prefix. Event 49 sends the
    * invitation SMS to "+" followed by it.
    */
   private static String targetPhone=null;
   public static boolean statusUpdatesEnabled=true;
   /**
    * Time of the last fix sound and vibration. onLocationChanged repeats them only after 120000
    * ms, two minutes, have passed.
    */
   private long lastAlertTime=0L;
   /**
    * Drives the blinking indicator. The run loop toggles when the count passes 20, restarting from
    * 0 after hiding and from 10 after showing. The indicator therefore stays hidden for about 22
    * passes (5.5 s) and visible for about 12 passes (3 s).
    */
   private int blinkTicks=0;
   private int idleTicks=0;
   private boolean waitingConfirmation=false;
   /**
    * Chooses how result 16 uses a geocoded address. True makes the found point my current
    * location; false only shows it on the map. Event 12 with GPS mode -1 sets it, and menu action
    * 17 clears it.
    */
   public static boolean useLastLocation=true;
   /**
    * Kept so result 16 can label the found fix with the text that was searched.
    */
   static String lastAddressQuery="";
   /**
    * The raw start-up reply, kept as received.
    */
   public static Object lastPayload=null;	
  
  /**
   * True only between result 4 storing a session token and the report after event 10 clearing it.
   */
  public static  boolean hasSession()
//
// has app session established
//
   {
	   if(sessionToken!=null)
	   {
		   return true;
	   }
	   else
		   return false;
   }

   /**
    * Matches when a stored phone begins with the given one, so "4912" matches a friend stored as
    * "4912345" but not the reverse. Event 45 uses it to refuse adding the same number twice.
    */
   private static boolean hasFriendWithPhonePrefix(String phonePrefix)
//
// does any friend have prefix
//
   {
    for(int i=0;i<friends.size();i++)
    {
        if(((Contact)friends.elementAt(i)).getPhone().startsWith(phonePrefix))
        {
            return true;
        }
    }
    return false;
   }

   /**
    * Linear search by id. Result 8 uses it to decide between renaming an existing friend and
    * adding a new one.
    */
   private static boolean hasFriendId(long userId)  
//
// find user with id
//
   {
	 for(int i=0;i<friends.size();i++)
	 {
		 if(((Contact)friends.elementAt(i)).getId()==userId)
		 {
			 return true;
		 }
	 }
	 return false;
   }	

   /**
    * Returns the first friend with the id, or null. ensureSelected copies the result into the
    * selection.
    */
   public static Contact findFriend(long friendId)
//
// return friend by id
//
   {
	   for(int i=0;i<friends.size();i++)
	   {
		   if(((Contact)friends.elementAt(i)).getId()==friendId)
		   {
			   return((Contact)friends.elementAt(i));
		   }
	   }
	   return null;	   
   }

   /**
    * Index in selectedFriends, counting the self entry at 0, or -1 when the id is not selected.
    */
   private static int indexOfSelectedFriend(long friendId)
//
// select friend by id
//
   {
	   for(int i=0;i<selectedFriends.size();i++)
	   {
		   if(((Contact)selectedFriends.elementAt(i)).getId()==friendId)
		   {
			   return i;
		   }
	   }
	   return -1;
   }

   /**
    * The self contact is put back at index 0, and the selected flags of geo-tags and inbox
    * messages are cleared as well.
    */
   public static void resetSelection()
//
// select self and unselect messages
//
   {
	    selectedFriends.removeAllElements();
	    selectedFriends.addElement(BaseCanvas.app.getSelf());
    	for(int i=0;i<geoTags.size();i++)
	    {
	    	((Message)geoTags.elementAt(i)).setSelected(false);
	    }
    	for(int i=0;i<pendingList.size();i++)
    	{
    		((Message)pendingList.elementAt(i)).setSelected(false);
    	}
   }

   /**
    * Comma-joined ids of all friends: ids 4 and 9 give "4,9". An empty list gives "NaN", the
    * marker this code sends for an absent value. The result fills the last field of a normal
    * location report.
    */
   private static String joinFriendIds()
//
// return comma separated list of friend ids
//
   {
	 String ids="";
	 if(friends.size()<1)
	 {
		 return "NaN";
	 }	 
	 else
	 {
		 for(int i=0;i<friends.size();i++)
		 {
			 if(i>0)
			 {
				 ids+=",";
			 }
			 ids+=((Contact)friends.elementAt(i)).getId(); 
		 }
		 return ids;
	 }
   }

   /**
    * Starts at 1 to skip self and keeps only entries whose isSelected is true, each written as "u"
    * plus the id and a comma: ids 5 and 9 give "u5,u9,". exitApp strips the trailing comma before
    * storing the list.
    */
   private static String serializeSelectedFriends()
//
// return selected friends serialized as uid,uid, . ..
//
   {
	 String s="";
	 for(int i=1;i<selectedFriends.size();i++)
	 {
		 if(((Contact)selectedFriends.elementAt(i)).isSelected())
		 {
			 s+="u"+((Contact)selectedFriends.elementAt(i)).getId()+",";
		 }
	 }
	 return s;
	 
   }

   /**
    * Same search as indexOfSelectedFriend but returns the contact. Result 3 calls it repeatedly to
    * update that entry in place.
    */
   private static Contact findSelectedFriend(long userId)
//
// return selected friend by id
//
   {
	   for(int i=0;i<selectedFriends.size();i++)
	   {
		   if(((Contact)selectedFriends.elementAt(i)).getId()==userId)
		   {
			   return((Contact)selectedFriends.elementAt(i));
		   }
	   }
	   return null;
   }

   /**
    * Same lookup as findFriend over friends. Result 3 uses it to update the friend-list entry
    * alongside the selected copy.
    */
   private static Contact lookupFriend(long friendId)
//
// lookup for current friends 
//
   {
	   for(int i=0;i<friends.size();i++)
	   {
		   if(((Contact)friends.elementAt(i)).getId()==friendId)
		   {
			   return((Contact)friends.elementAt(i));
		   }
	   }
	   return null;
   }

   /**
    * Starts at 1, so the self entry at index 0 is never removed.
    */
   private static void removeSelectedFriend(long friendId)
//
// remove selected friend by id
//
   {
	   for(int i=1;i<selectedFriends.size();i++)
	   {
		   if(((Contact)selectedFriends.elementAt(i)).getId()==friendId)
		   {
			   selectedFriends.removeElementAt(i);
		   }
	   }
   }

   /**
    * Accepts a single id or a comma list, each id optionally prefixed with "u". For a list the
    * answer reflects the last id only, so "u5,u9" gives the position of 9, or -1 even when 5 is
    * selected. A token that is not a number throws NumberFormatException, which onEvent catches.
    */
   private int indexOfSelection(String ids)
//
// find friend selected using list of ids
//
   {
	   int fi=-1;
	   if(ids!=null&&ids.trim().length()>0)
	   {
		   if(ids.indexOf(",")>-1)
		   {
			     TextTokenizer tk=new TextTokenizer(ids,",");
			     while(tk.hasMoreElements())
			     {
				   String idText=tk.nextToken().trim();
				   if(idText.startsWith("u"))
				   {
					   idText=idText.substring(1);
				   }
				   long friendId=Long.parseLong(idText);
				   fi=indexOfSelectedFriend(friendId); 
			     }
		   }
		   else
		   {
			   String idText=ids.trim();
			   if(idText.startsWith("u"))
			   {
				   idText=idText.substring(1);
			   }
			   long friendId=Long.parseLong(idText);
			   fi=indexOfSelectedFriend(friendId); 
		   }
	   }
	   return fi;
   }

   /**
    * Works like indexOfSelection, but each id not yet selected is looked up in friends and a copy
    * is appended while the selection has fewer than 11 entries. The return value again reflects
    * only the last id: its index, or -1 when it is unknown or the cap is reached.
    */
   private  int ensureSelected(String ids)
//
// make sure friend is selected see if found
//
   {
	   int fi=-1;
	   if(ids!=null&&ids.trim().length()>0)
	   {
		    Contact p=null;
		    if(ids.indexOf(",")>-1)
		    {
			    TextTokenizer tk=new TextTokenizer(ids,",");
			    while(tk.hasMoreElements())
			    {
				   String idText=tk.nextToken().trim();
				   if(idText.startsWith("u"))
				   {
					  idText=idText.substring(1);
				   }
				   long friendId=Long.parseLong(idText);
				   if(((fi=indexOfSelectedFriend(friendId))<0)&&selectedFriends.size()<11)
				   {	
					  p=findFriend(friendId);
					  if(p!=null)
					  {
						   selectedFriends.addElement(new Contact(p,false));
						   fi=selectedFriends.size()-1;
					  }
				   }
			    }
			    
		    }
		    else
		    {
			    String idText=ids.trim();
			    if(idText.startsWith("u"))
			    {
				   idText=idText.substring(1);
			    } 
			    long friendId=Long.parseLong(idText);
			    if(((fi=indexOfSelectedFriend(friendId))<0)&&selectedFriends.size()<11)
			    {	
				    p=findFriend(friendId);
				    if(p!=null)
				    {
					    selectedFriends.addElement(new Contact(p,false));
					    fi=selectedFriends.size()-1;
				    }
			    }
		     }
	   }
	   return fi;
   }

   /**
    * Fills the static label and icon tables that Contact, Message, CheckBox and GisMapForm read,
    * so the constructor runs it before any list or map form is created.
    */
   private void initIcons()
//
// initialize icon settings
//
   {
	    Contact.loadingText=BaseCanvas.lang.getMessage(280)+"...";
	    Message.readLabel=BaseCanvas.lang.getMessage(274);
	    Message.unreadLabel=BaseCanvas.lang.getMessage(275);
	    CheckBox.setCheckImage(BaseCanvas.app.loadImage("check.png")); 
		GisMapForm.setModeImage(BaseCanvas.app.loadImage("local_um.png"),(byte)0);
		GisMapForm.setModeImage(BaseCanvas.app.loadImage("loc_mess.png"),(byte)1);
		GisMapForm.setModeImage(BaseCanvas.app.loadImage("msg_in.png"),(byte)2);
		GisMapForm.setModeImage(BaseCanvas.app.loadImage("map.png"),(byte)3);
		ContactIcons.genderIcons[0]=BaseCanvas.app.loadImage("local_um.png");
		ContactIcons.genderIcons[1]=BaseCanvas.app.loadImage("local_uw.png");
		ContactIcons.genderIcons[2]=BaseCanvas.app.loadImage("contact_m.png");
		ContactIcons.genderIcons[3]=BaseCanvas.app.loadImage("contact_w.png");
		ContactIcons.stateIcons[0]=BaseCanvas.app.loadImage("add.png");
		ContactIcons.stateIcons[1]=BaseCanvas.app.loadImage("deleted.png");
		ContactIcons.stateIcons[2]=BaseCanvas.app.loadImage("invisible16.png");
		ContactIcons.stateIcons[3]=BaseCanvas.app.loadImage("ban.png");
		ContactIcons.sourceIcons[0]=BaseCanvas.app.loadImage("gps.png");
		ContactIcons.sourceIcons[2]=BaseCanvas.app.loadImage("locator.png");
		ContactIcons.sourceIcons[3]=BaseCanvas.app.loadImage("rpin.png");
		ContactIcons.sourceIcons[4]=BaseCanvas.app.loadImage("repmode.png");
		ContactIcons.sourceIcons[5]=BaseCanvas.app.loadImage("hand.png");
		ContactIcons.sourceIcons[6]=BaseCanvas.app.loadImage("lifebelt.png");
		ContactIcons.smallSourceIcons[0]=BaseCanvas.app.loadImage("sm_gps.png");
		ContactIcons.smallSourceIcons[1]=BaseCanvas.app.loadImage("sm_hand.png"); 
	    ContactIcons.visibilityIcons[0]=BaseCanvas.app.loadImage("team.png");
	    ContactIcons.visibilityIcons[2]=BaseCanvas.app.loadImage("visible.png");
	    ContactIcons.visibilityIcons[1]=BaseCanvas.app.loadImage("invisible.png");
	    Message.icons[Message.TYPE_LOCATION]=getApp().loadImage("loc_mess.png");
	    Message.icons[Message.TYPE_IMAGE]=getApp().loadImage("image.png");
	    Message.icons[Message.TYPE_NEW]=getApp().loadImage("new_mess.png");
	    Message.icons[Message.TYPE_TEXT]=getApp().loadImage("text.png");
	    Message.icons[Message.TYPE_LINK]=getApp().loadImage("link.png");	
	    Message.icons[Message.TYPE_FIND_ME]=getApp().loadImage("rpin.png");
	    Message.icons[Message.TYPE_SOS]=getApp().loadImage("lifebelt.png");
	    Message.icons[Message.TYPE_NOTIFY]=getApp().loadImage("notify.png");
	    Message.icons[Message.TYPE_DELETED]=getApp().loadImage("del24.png");
   }
  
   /**
    * Order matters here. The log alert comes first because later steps write to it, and the menu
    * and forms are built after the icons they use. friendsForm is created before the bookmarks,
    * messages and compose forms that take it as parent. The self status ends with mode 0 and
    * multiplier 5, while updateIntervalTicks keeps 240 until event 12 recomputes it.
    */
   public MainMenu(FormContainer parent)
{
        super(parent,8,(byte)1);
	AppSettings.alertForm=new LogAlert(this);
	TitleBar.setIcon(BaseCanvas.app.loadImage("app_icon.png"));
	 	  
initIcons();
	  
buttonBar=new ButtonBar();
buttonBar.setLabel(BaseCanvas.lang.getMessage(264));
buttonBar.addButton(menuButton);
buttonBar.setListener(this);
friendStatusTexts.addElement(BaseCanvas.lang.getMessage(112));
friendStatusTexts.addElement(BaseCanvas.lang.getMessage(114));
friendStatusTexts.addElement(BaseCanvas.lang.getMessage(102));
groupStatusTexts.addElement(BaseCanvas.lang.getMessage(120));
groupStatusTexts.addElement(BaseCanvas.lang.getMessage(121));
groupStatusTexts.addElement(BaseCanvas.lang.getMessage(122));

buildMenu();
	  
currentForm=this;
// Lets the static sendFix reach this menu; it is null until this point.
instance=this;
initSelfEntry();
gpsDeviceName=BaseCanvas.app.getGpsDeviceName();
gpsDeviceAddress=BaseCanvas.app.getGpsDeviceAddress();
gisForm=new  GisMapForm(this);
groupsForm=new  GroupMembersForm(this,BaseCanvas.lang.getMessage(78));
groupSelectForm=new  ContactSelectForm(this,BaseCanvas.lang.getMessage(191));
settingsForm=new  SettingsForm(this,BaseCanvas.lang.getMessage(80));
friendsForm=new  FriendsForm(this,BaseCanvas.lang.getMessage(129));
bookmarksForm=new  BookmarksForm(friendsForm,BaseCanvas.lang.getMessage(91));
messagesForm=new  MessagesForm(friendsForm,BaseCanvas.lang.getMessage(129));
statusForm=new  ReportStatusForm(this,BaseCanvas.lang.getMessage(145));
fileBrowser=new  FileBrowser(BaseCanvas.app.getPictureFolder());
composeForm=new  ComposeMessageForm(friendsForm,BaseCanvas.lang.getMessage(188));
	
	try{
		// The platform string decides GPS support. For vendor 0 and vendor 1 it is matched against
		// fixed model lists; for any other vendor the location API is asked. If anything here
		// throws, gpsSupported stays false, and startLocationService then tries Bluetooth.
		BaseCanvas.app.setPlatform(System.getProperty("microedition.platform"));
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("platform()->"+BaseCanvas.app.getPlatform());
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("Vendor()->"+BaseCanvas.vendor);
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("gps()->"+LocationService.isLocationApiAvailable());
		if(BaseCanvas.vendor==0)
		{gpsSupported=MainMenu.isModelGroupA(BaseCanvas.app.getPlatform());}else if(BaseCanvas.vendor==1)
		{gpsSupported=MainMenu.isModelGroupB(BaseCanvas.app.getPlatform());}
		else
		{
		gpsSupported=LocationService.isLocationApiAvailable();
		}
	}
	catch(Exception ex){ex.printStackTrace();}  
	  
BaseCanvas.app.getSelf().getStatus().setMode((byte)0);
BaseCanvas.app.getSelf().getStatus().setIntervalMultiplier((byte)5);	  
}
  
   /**
    * The menu items in the current language. Leaving Settings, where the language is switched,
    * runs it again; the selection stays.
    */
   final void buildMenu()
{
	int shown=selectedIndex;
	clearItems();
	try 
{
	    // The third MenuItem argument is the action id that onButtonPressed passes to
	    // performMenuAction. The order of these calls is the display order.
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(78),BaseCanvas.app.loadImage("team.png"),4));
	    addItem(new MenuItem("SOS",BaseCanvas.app.loadImage("lifebelt.png"),21));
	    // The other menu actions, each labelled with the title of the form it opens.
	    addItem(new MenuItem("Find Me",BaseCanvas.app.loadImage("rpin.png"),1));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(76),BaseCanvas.app.loadImage("where.png"),2));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(138),BaseCanvas.app.loadImage("add.png"),3));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(151),BaseCanvas.app.loadImage("map.png"),5));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(129),BaseCanvas.app.loadImage("msg_in.png"),16));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(130),BaseCanvas.app.loadImage("loc_mess.png"),17));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(221),BaseCanvas.app.loadImage("image.png"),13));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(24),BaseCanvas.app.loadImage("contact_m.png"),18));
	    addItem(new MenuItem(BaseCanvas.lang.getMessage(80),BaseCanvas.app.loadImage("set_state.png"),8));
              if(AppSettings.debugEnabled)addItem(new MenuItem("Debug",BaseCanvas.app.loadImage("debug.png"),11));
}
catch(Exception ex)
{ex.printStackTrace();}	  
	selectedIndex=shown;
}
  
   /**
    * Substring test anywhere in the platform string, so platform text containing one of these
    * model codes sets gpsSupported. No match returns false.
    */
   private static boolean isModelGroupA(String model)
//
// test nokia model 
//   
   {
	if(model.indexOf("E52")>-1)return true;
	if(model.indexOf("5730")>-1)return true;
	if(model.indexOf("E55")>-1)return true; 
	if(model.indexOf("3710")>-1)return true; 
	if(model.indexOf("6710")>-1)return true; 
	if(model.indexOf("6710")>-1)return true;
	if(model.indexOf("6760")>-1)return true;
	if(model.indexOf("N86")>-1)return true;
	if(model.indexOf("6720")>-1)return true; 	 
	if(model.indexOf("E75")>-1)return true;
	if(model.indexOf("N95")>-1)return true;
	if(model.indexOf("N96")>-1)return true;
	if(model.indexOf("E71")>-1)return true;
	if(model.indexOf("N85")>-1)return true;
	if(model.indexOf("N79")>-1)return true;
	if(model.indexOf("N82")>-1)return true;
	if(model.indexOf("N78")>-1)return true;
	if(model.indexOf("E90")>-1)return true;
	if(model.indexOf("5800")>-1)return true;
	if(model.indexOf("6210")>-1)return true;
	if(model.indexOf("6220")>-1)return true;
	if(model.indexOf("6110")>-1)return true;
	if(model.indexOf("6650")>-1)return true;
	if(model.indexOf("E66")>-1)return true;
	return false;
   }

   /**
    * Same substring test for vendor 1. Short codes such as "X1" match any platform text that
    * contains them.
    */
   private static boolean isModelGroupB(String model)
//
// test sony ericsson model
//
   {
	if(model.indexOf("W715")>-1)return true;
	if(model.indexOf("X1")>-1)return true;
	if(model.indexOf("C702")>-1)return true;
	if(model.indexOf("C905")>-1)return true;
	if(model.indexOf("G705")>-1)return true;
	if(model.indexOf("W760")>-1)return true;
	if(model.indexOf("Z750")>-1)return true; 
	if(model.indexOf("Z780")>-1)return true;
	if(model.indexOf("K850i")>-1)return true;
	if(model.indexOf("K530i")>-1)return true;
	return false;
   }

   /**
    * Called once from the constructor. The static selection is still empty then, so self lands at
    * index 0. The status panel is enabled only when self's status is reporting.
    */
   private void initSelfEntry()
//
// make sure self is selected
//
   {
	 BaseCanvas.app.getSelf().setLocal(true);
	 selectedFriends.addElement(BaseCanvas.app.getSelf());
	 SelectableMenu.statusPanel.setEnabled(BaseCanvas.app.getSelf().getStatus().isReporting());   
	 this.repaint();
   }
   
   /**
    * Central handler for form and alert events; eventId picks one branch. Many branches fill a
    * field array starting with the self id and enqueue a ServiceRequest, whose reply later reaches
    * dispatch under the same type. Any exception, such as a payload of the wrong class or a number
    * that fails to parse, is caught at the end and printed, and the event then has no further
    * effect.
    */
   public final void onEvent(int eventId,Object payload)
   {
	try{  	 
	 // Answer to choice alert 57, raised by the start-up result when a newer version exists. No
	 // quits through event 2; yes continues below.
	 if(eventId==57)
	 {
		boolean yes=((Boolean)payload).booleanValue();
		if(!yes)
		{
			onEvent(2,Boolean.TRUE);
			return;
		}
		else
		{
			try{
				String s=BaseCanvas.app.getFmServerUrl();
				// Everything before "fm-server/gateway" in the fm-server URL is kept and "l/m" is
				// appended. Without that marker, substring throws and the outer catch drops the
				// event. The app exits after a successful request, but stays open if no handler
				// exists.
				int gatewayIndex=s.indexOf("fm-server/gateway"); 	
				s=s.substring(0,gatewayIndex)+"l/m";
				BaseCanvas.app.getMidlet().platformRequest(s);
				onEvent(2,Boolean.TRUE);
				return;
			}
			catch(ConnectionNotFoundException ex)
			{
				ex.printStackTrace();
			}
		}
	 }
	 else
	 if(eventId==38)
	 {
		// Rescan for a Bluetooth receiver. The stored device is forgotten, the built-in GPS is
		// switched off and any open service is closed. An info alert stays up while
		// scanBluetoothGps searches on its own thread.
		BaseCanvas.app.getDisplay().setCurrent(this);
		scanning=true;
		gpsWaitTicks=0;
		gpsDeviceName="";
		gpsDeviceAddress="";
		gpsCriteria.setInternal(false);
		// The receiver chosen from this scan replaces the built-in GPS.
		gpsSupported=false;
		if(locator.getService()!=null)locator.getService().close();
		BaseCanvas.busyIndicator.setBusy(true);
		MessageAlert alert=new  MessageAlert(this,BaseCanvas.lang.getMessage(83),BaseCanvas.lang.getMessage(86),BaseCanvas.app.loadImage("al_info.png"));
		BaseCanvas.app.getDisplay().setCurrent(alert);
		locator.setStart(gpsCriteria);
		this.scanBluetoothGps(this);
	 } 
	 else
	if(eventId==37)
	{
		// Sends request 23 with the friend id prefixed by "u"; its result sets that friend's share
		// state to 1. Event 48 below sends request 24 with the bare id, and that result sets share
		// state 0.
		Contact p=(Contact)payload;
		String [] fields=new  String [2];
		fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		fields [1]="u"+String.valueOf(p.getId());
		ServiceRequest.payload=p;
		ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)23,fields));
	}
	 else
	if(eventId==48)
	{
		Contact p=(Contact)payload;
		String [] fields=new  String [2];
		fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		fields [1]=String.valueOf(p.getId());
		ServiceRequest.payload=p;
		ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)24,fields));
	}
	 else	
	if(eventId==16)
	{
		// Reconnects using the device stored in app settings; startLocationService uses it when
		// its name is longer than one character.
		BaseCanvas.app.getDisplay().setCurrent(this);
		gpsDeviceName=BaseCanvas.app.getGpsDeviceName();
		gpsDeviceAddress=BaseCanvas.app.getGpsDeviceAddress();
		startLocationService();
	} 
	else
	if(eventId==4)
	{
		// Shows a plain text payload as an info alert; startLocationService routes its errors
		// here.
		hideBusy();
		String alerttext=(String)payload;		
		MessageAlert al=new  MessageAlert(this,MessageAlert.TYPE_INFO,alerttext);
		BaseCanvas.app.getDisplay().setCurrent(al);
	}
	else	
	if(eventId==11)
	{
		// Cancels a Bluetooth scan. scanning and its timeout counter are reset, so checkGpsTimeout
		// does not restart the scan.
		BaseCanvas.clearStatusMessage();
		scanning=false;
		gpsWaitTicks=0;
		BaseCanvas.app.getDisplay().setCurrent(this);
	}	
	else
	if(eventId==12)
	{
		// Handles a new status. The report period becomes 240 passes times the interval
		// multiplier: multiplier 2 gives 480 passes, about two minutes. GPS mode above -1 starts
		// location when not already tracking. Mode -1 stops tracking and opens the address form so
		// the position is entered by hand. The status is saved and a report is forced either way.
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("EVNT_CHANGE_STATE()->");
		BaseCanvas.app.getSelf().setStatus((StatusInfo)payload);
		updateIntervalTicks=240*BaseCanvas.app.getSelf().getStatus().getIntervalMultiplier();
		SelectableMenu.statusPanel.setEnabled(BaseCanvas.app.getSelf().getStatus().isReporting());
		if(BaseCanvas.app.getSelf().getStatus().getGpsMode()>-1&&!SelectableMenu.statusPanel.isTracking())
		{
		   pendingStart=true;
		   BaseCanvas.busyIndicator.setBusy(true);
	  	   startLocationService();			
		}
		else
		if(BaseCanvas.app.getSelf().getStatus().getGpsMode()==-1)
		{
			BaseCanvas.app.getDisplay().setCurrent(statusForm.getParentForm().getDisplayable());
			stopTracking();
			useLastLocation=true;
			AddressForm af=new  AddressForm(this,BaseCanvas.lang.getMessage(151));
			BaseCanvas.app.getDisplay().setCurrent(af);
		}
		else
		{
			BaseCanvas.app.getDisplay().setCurrent(statusForm.getParentForm().getDisplayable());
		}
	 	BaseCanvas.app.saveData();
	this.updatePending=true;
	this.repaint();
	}
	else
	if(eventId==17)
	{
		// Events 17, 15, 36 and 13 all bring up the map, hand it the event unchanged and then give
		// it the status panel.
		BaseCanvas.app.getDisplay().setCurrent(gisForm);
                gisForm.onEvent(eventId,payload);
                gisForm.setStatus(SelectableMenu.statusPanel);		
	}
	else
	if(eventId==15)
	{
		BaseCanvas.app.getDisplay().setCurrent(gisForm);
                gisForm.onEvent(eventId,payload);
                gisForm.setStatus(SelectableMenu.statusPanel);		
	}	
	else
	if(eventId==36)
	{
		BaseCanvas.app.getDisplay().setCurrent(gisForm);
                gisForm.onEvent(eventId,payload);
                gisForm.setStatus(SelectableMenu.statusPanel);		
	}
	else	
	if(eventId==13)
	{
		BaseCanvas.app.getDisplay().setCurrent(gisForm);
                gisForm.onEvent(eventId,payload);
                gisForm.setStatus(SelectableMenu.statusPanel);		
	}
	else
	if(eventId==2)
	{
		// A true payload quits; false returns to this menu and tells the parent with event 100.
		boolean quit=((Boolean)payload).booleanValue();
		if(quit)
		{
			exitApp();
		}
		else
		{
			BaseCanvas.app.getDisplay().setCurrent(this);
			parent.onEvent(100,null);
		}
	}
	else	
	if(eventId==1)
	{
		// Shows settings again. A true payload instead locks the app and exits.
		boolean reloadSettings=((Boolean)payload).booleanValue();
		BaseCanvas.app.getDisplay().setCurrent(settingsForm);
		if(reloadSettings)
		{
			BaseCanvas.app.setLocked(true);
			exitApp();	
		}
	}
	else
	if(eventId==9)
	{
		// Starts a report session. The report form is shown, and request 4 carries the description
		// and the current fix, or "NaN" without one. Its result stores the session token that
		// later reports carry. reportCounter starts at 1, and each report sent with a token
		// increments it.
		ReportData p=(ReportData)payload;
		SelectableMenu.statusPanel.setLeftIcon((byte)1);
		reportForm=new   LocationReportForm(this,BaseCanvas.lang.getMessage(73),5, p.getDescription());
		BaseCanvas.app.getDisplay().setCurrent(reportForm);
		reportForm.refresh();
		String [] fields=new  String [3];
		fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		fields [1]=StringCodec.encode(p.getDescription());
		if(getCurrentLocation()!=null)
		{
		   fields [2]=StringCodec.encode(getCurrentLocation().serialize());
		}
		else
		{
			fields [2]="NaN";
		}
		ServiceDispatcher.enqueue( new ServiceRequest(this,(byte)4,fields));
		LocationReportForm.reportCounter=1;
	}
	else
	if(eventId==10)
	{
		// Ending the session is deferred: the forced report still carries the token, and
		// updateLocationReport clears it afterwards.
		stopRequested=true;
		updatePending=true;
	}
	else
	if(eventId==19)
	{
		this.updatePending=true;
	}
	else
	if(eventId==24)
	{
		// Removes the friend from the map selection and points the map back at self.
		Contact friendSource=(Contact)payload;
		removeSelectedFriend(friendSource.getId());
		mapSelector.setItemIndex(0);
	}
	else
	if(eventId==23)
	{
		// Locates friends through the report. The selection is reset to self, the map's parent
		// becomes the groups form, and sosFriend holds the ids for the fifth field of the forced
		// report. The tracking result in dispatch type 3 then adds those friends, centres the map
		// and leaves SOS mode.
		BaseCanvas.busyIndicator.setBusy(true);
		sosFriend=(String)payload;
		gisForm.setParentForm(groupsForm);
		selectedFriends.removeAllElements();
		selectedFriends.addElement(BaseCanvas.app.getSelf());
		mapSelector.setItemIndex(0);
		this.updatePending=true;
		sosMode=true;
	}
	else
	if(eventId==39)
	{
		// If the last listed id is already selected and has a position, the map shows it at once
		// without a request. If it is selected but unlocated, a report is forced and message 249
		// is shown. Otherwise SOS mode starts as in event 23, but the selection is not reset.
		sosFriend=(String)payload;
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("EVNT_MAP_FRIENDS()->"+sosFriend);
		int fi=0;
		if((fi=indexOfSelection(sosFriend))>-1)
		{
			if(((Contact)selectedFriends.elementAt(fi)).getLocation()!=null)
			{
				mapSelector.setItemIndex(fi);
                                BaseCanvas.app.getDisplay().setCurrent(gisForm);
                                gisForm.onEvent(13,((Contact)selectedFriends.elementAt(fi)).getLocation().getPoint());
                                gisForm.setStatus(SelectableMenu.statusPanel);		
			}
			else
			{
				this.updatePending=true;
				MessageAlert al=new MessageAlert(groupsForm,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(249));
				BaseCanvas.app.getDisplay().setCurrent(al);
			}
			sosFriend="";
		}
		else
		{
			BaseCanvas.busyIndicator.setBusy(true);
			this.updatePending=true;
			sosMode=true;
		}	
	}
	else
	if(eventId==7)
	{
		// Looks up a user by phone. Result 5 either shows that user on the map or reports with
		// message 75 that none was found.
		BaseCanvas.busyIndicator.setBusy(true); 
		String userPhone=(String)payload;
		String [] fields=new String [3];
		fields[0]=""+BaseCanvas.app.getSelf().getId();
		fields[1]=userPhone; 
		ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)5,fields));
	}
	else
	if(eventId==45)
	{
		// Adds a friend, refused with an alert when the phone equals the user's own or is a prefix
		// of a stored friend's phone. Negative optional fields are sent as "NaN". The contact is
		// parked for result 8, which adds it or renames the existing entry. Error 8 with code 2
		// offers an SMS invitation instead.
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("EVNT_NEW_CONTACT()->");	
		Contact friendSource=(Contact)payload;
		if(BaseCanvas.app.getSelf().getPhone().compareTo(friendSource.getPhone())==0)
		{
			BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(currentForm,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(133)));
                        return;
		}
		if(
                (friends.size()>0)
                &&
                hasFriendWithPhonePrefix(friendSource.getPhone()))
		{
			BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(currentForm,MessageAlert.TYPE_INFO,friendSource.getPhone()+" "+BaseCanvas.lang.getMessage(94)));
                        return;
		}
		BaseCanvas.busyIndicator.setBusy(true); 
		String [] fields=new String [6];
		fields[0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		fields[1]="p"+friendSource.getPhone();
		fields[2]=StringCodec.encode(friendSource.getName());
                fields[3]=(friendSource.getIconType()<0?"NaN":String.valueOf(friendSource.getIconType()));
                fields[4]=(friendSource.getGroupType()<0?"NaN":String.valueOf(friendSource.getGroupType()));
		fields[5]=(friendSource.getTrackUntil()<0L?"NaN":String.valueOf(friendSource.getTrackUntil()));
		ServiceRequest.payload=friendSource;
		ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)8,fields));
	}
	else
	if(eventId==8)
	{
		// Sends the same request 8 as event 45 but skips the duplicate check. Its self-phone alert
		// returns to this menu rather than to currentForm.
		Contact friendSource=(Contact)payload;
		if(BaseCanvas.app.getSelf().getPhone().compareTo(friendSource.getPhone())==0)
		{
			BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(133)));
                        return;
		}
			BaseCanvas.busyIndicator.setBusy(true);
			String [] fields=new String [6];
			fields[0]=String.valueOf(BaseCanvas.app.getSelf().getId());
			fields[1]="p"+friendSource.getPhone();
			fields[2]=StringCodec.encode(friendSource.getName());
                        fields[3]=(friendSource.getIconType()<0?"NaN":String.valueOf(friendSource.getIconType()));
                        fields[4]=(friendSource.getGroupType()<0?"NaN":String.valueOf(friendSource.getGroupType()));
			fields[5]=(friendSource.getTrackUntil()<0L?"NaN":String.valueOf(friendSource.getTrackUntil()));
			ServiceRequest.payload=friendSource;
			ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)8,fields));
	}
	else
	if(eventId==20)
	{
		// Saves a tracking event. A negative id is sent as "NaN"; result 11 then stores the
		// server's new id and appends a copy. A known id instead updates the matching entries.
		BaseCanvas.busyIndicator.setBusy(true); 
		TrackingEvent groupItem=(TrackingEvent)payload;
		String [] fields=new String [6];
                fields[0]=String.valueOf(BaseCanvas.app.getSelf().getId());
                fields[1]=(groupItem.getId()<0L?"NaN":String.valueOf(groupItem.getId()));
                fields[2]=StringCodec.encode(groupItem.getName());
                fields[3]=(groupItem.getStartHour()<0?"NaN":String.valueOf(groupItem.getStartHour()));
                fields[4]=(groupItem.getEndHour()<0?"NaN":String.valueOf(groupItem.getEndHour()));
                fields[5]="NaN";		
		ServiceRequest.payload=groupItem;
                ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)11,fields));
	}
	else
	if(eventId==21)
	{
		// Deletes a tracking event; result 12 removes the entries with the same id.
		BaseCanvas.busyIndicator.setBusy(true); 
		TrackingEvent groupEvent=(TrackingEvent)payload;
		String [] fields=new String [2];
    	fields[0]=String.valueOf(BaseCanvas.app.getSelf().getId());
    	fields[1]=String.valueOf(groupEvent.getId());
    	ServiceRequest.payload=groupEvent;
    	ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)12,fields));
	}
	else
	if(eventId==22)
	{
		// Removes a friend; result 9 drops it from friends and refreshes the groups form.
		BaseCanvas.busyIndicator.setBusy(true); 
		Contact friendSource=(Contact)payload;
		String [] fields=new String [2];
                fields[0]=String.valueOf(BaseCanvas.app.getSelf().getId());
                fields[1]=String.valueOf(friendSource.getId());
                ServiceRequest.payload=friendSource;
                ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)9,fields));
	}
	else
	if(eventId==14)
	{
		// A geo-tag from the bookmark editor. The form reference is dropped, and the message is
		// stamped with the current time and sent. With recipients "NaN", result 17 files it into
		// geoTags.
		bookmarkEditForm=null;
		Message mx=(Message)payload;
		mx.setTimestamp(System.currentTimeMillis());	
		sendMessage(mx);
	}
	else
	if(eventId==25)
	{
		// Reverse-geocodes a point; result 15 delivers the address to the bookmark editor or to
		// the map.
		BaseCanvas.busyIndicator.setBusy(true); 
		GeoPoint pnt=(GeoPoint)payload;
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("EVNT_GET_ADDRESS()->"+pnt.toText());
		ServiceDispatcher.enqueue(new MapServiceRequest(this,(byte)15,pnt));	
	}
	else
	if(eventId==41)
	{
		BaseCanvas.busyIndicator.setBusy(true); 
		Message message=(Message)payload; 
		sendMessage(message);
	}
	else
	if(eventId==46)
	{
		// Answer to the Find Me choice. Yes sends to the stored Find Me list; no opens the friend
		// picker, which is opened with event 26 for the chosen ids.
		boolean selectAll=((Boolean)payload).booleanValue();
		if(selectAll)
		{
			this.sendFindMe(BaseCanvas.app.getFindMeFriends());
		}
		else
		{
		   groupSelectForm.setItems(friends);
		   groupSelectForm.open((byte)26,this);
		   BaseCanvas.app.getDisplay().setCurrent(groupSelectForm);
                   groupSelectForm.refresh();
		}
	}
	else
	if(eventId==26)
	{
		String ids=(String)payload;
		this.sendFindMe(ids);
	}
	else
	if(eventId==28)
	{
		// The "." is only a placeholder title that event 29 replaces. The text box is opened with
		// event id 29.
		String recipients=(String)payload;
		draftMessage=new  Message(".");
		draftMessage.setRecipients(recipients);	
		TextInputBox tb=new  TextInputBox(this,BaseCanvas.lang.getMessage(188),"",200,0,BaseCanvas.lang,(byte)29);
		BaseCanvas.app.getDisplay().setCurrent(tb);
	}
	else
	if(eventId==27)
	{
		// Sends a new message with the original's title and recipients whose single kind 2 item
		// refers to the original's id, then shows the bookmarks form again.
		Message mx=(Message)payload;
		MessageItem mitem=MessageItem.create((byte)2,false,false);
		mitem.setRefId(mx.getId());
		mitem.setKind((byte)2); 
		Message mg=new  Message(mx.getTitle());
		mg.setTimestamp(System.currentTimeMillis());	
		mg.addItem(mitem);	
		mg.setRecipients(mx.getRecipients());
		sendMessage(mg);
		BaseCanvas.app.getDisplay().setCurrent(bookmarksForm);
		bookmarksForm.refresh();
	}
	else
	if(eventId==29)
	{
		// The title is the first 15 characters plus "...", so "Meet at the station now" becomes
		// "Meet at the sta..."; shorter text is kept whole. Without a draft from event 28, the
		// text is dropped.
		String messageText=(String)payload;
		if(draftMessage!=null)
		{
			BaseCanvas.busyIndicator.setBusy(true);	
			draftMessage.setTimestamp(System.currentTimeMillis());
			MessageItem item=MessageItem.create((byte)0,false,false);
			item.setText(messageText); 
			String t=(messageText.length()>15?messageText.substring(0,15):messageText);
			draftMessage.setTitle(t+"...");
			draftMessage.addItem(item);
			this.sendMessage(draftMessage);
		}
	}
	else
	if(eventId==30)
	{
		// Events 30 to 33 load geo-tags or inbox messages for a recipient list. The hours value
		// "-30" or "30" is passed through unchanged.
		String recipientList=(String)payload;
		this.loadBookmarks(recipientList,"-30");	
	}
	else
	if(eventId==31)
	{
		String recipientList=(String)payload;
		this.loadBookmarks(recipientList,"30");
	}
	else
	if(eventId==32)
	{
		String recipientList=(String)payload;
		this.loadMessages(recipientList,"-30");	
	}
	else
	if(eventId==33)
	{
		String recipientList=(String)payload;
		this.loadMessages(recipientList,"30");
	}
	else
	if(eventId==34)
	{
		// Deletes a message. A copy is parked for result 22, which removes the entry from geoTags
		// when its recipients are "NaN" and from pendingList otherwise.
		Message msgpayload=(Message)payload;
		String [] fields=new String [2];
		fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		fields [1]=String.valueOf(msgpayload.getId());
		ServiceRequest.payload=new Message(msgpayload,false);
		ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)22,fields));
	}
	else
	if(eventId==35)
	{
		// Marks a message as read. For a message with a reply id, the sender's id replaces the
		// self id and the reply id replaces the message id. The copy in cachedData lets result 20
		// find the entry again.
		BaseCanvas.busyIndicator.setBusy(true);
		Message requestToShare=(Message)payload;
		String src=String.valueOf(BaseCanvas.app.getSelf().getId());
                String requestorid=String.valueOf(requestToShare.getSenderId());
		String requestid=String.valueOf(requestToShare.getId());
		String eventText=String.valueOf(requestToShare.getEventText());
		if(requestToShare.getReplyId()!=-1L)
		{
			src=String.valueOf(requestToShare.getSenderId());
			requestorid=String.valueOf(requestToShare.getSenderId());
			requestid=String.valueOf(requestToShare.getReplyId());
		}
		String [] fields=new String [4];
		fields [0]=src;
		fields [1]=requestorid;
		fields [2]=requestid;
		fields [3]=eventText;
		ServiceRequest.cachedData=new  Message(requestToShare);	
		ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)20,fields));
	}
	else	
	if(eventId==40)
	{
		// Reloads own geo-tags; the form appears only when result 19 arrives.
		loadBookmarks("NaN","-30");		
	}
	else
	if(eventId==47)
	{
		String msgtext=(String)payload;
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("RECEIVED_SMS()->"+msgtext);
		BaseCanvas.app.setAutoStart(true);
		if(msgtext.endsWith("(SOS)"))
		{
			MessageAlert al=new  MessageAlert(this,BaseCanvas.lang.getMessage(178),msgtext+"\n",BaseCanvas.app.loadImage("where.png"));
			BaseCanvas.app.getDisplay().setCurrent(al);
		}
		else
		{
			MessageAlert al=new  MessageAlert(this,BaseCanvas.lang.getMessage(178),msgtext+"\n"+BaseCanvas.lang.getMessage(181)+".\n",BaseCanvas.app.loadImage("where.png"));
			BaseCanvas.app.getDisplay().setCurrent(al);
		}
	}
	else
	if(eventId==49)
	{
		// Answer to the invitation prompt raised by error 8 or 5. On yes the SMS goes to "+" plus
		// the stored phone, and the display then returns to currentForm, or to this menu when that
		// is null.
		boolean send=((Boolean)payload).booleanValue();
		if(send)
		{
			SmsSender sender=new  SmsSender();
			sender.send("+"+targetPhone,BaseCanvas.app.getSelf().getName()+" "+BaseCanvas.lang.getInviteText(),this);		
		}
		if(currentForm!=null)
		{
			BaseCanvas.app.getDisplay().setCurrent(currentForm.getDisplayable());
		}
		else
		{
			BaseCanvas.app.getDisplay().setCurrent(this);
		}
				
	}
	else
	if(eventId==50)
	{
		// Shows an info alert with the payload text, or message 239 when it is null. While
		// waitingConfirmation is set, the parked message is sent again as request 17 instead and
		// the flag is cleared.
		if(!waitingConfirmation)
		{
		   String infoText=(String)payload;
		   if(infoText==null)
		   {
			   infoText=BaseCanvas.lang.getMessage(239);
		   }
		   MessageAlert al=new  MessageAlert(currentForm,BaseCanvas.lang.getMessage(0),infoText,BaseCanvas.app.loadImage("al_info.png"));
		   BaseCanvas.app.getDisplay().setCurrent(al);
		}
		else
		{
			Message msgFrom=(Message)ServiceRequest.payload;
			String [] fieldsAccept=new  String [4];
			fieldsAccept [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
			fieldsAccept [1]=msgFrom.getRecipients();
			fieldsAccept [2]=msgFrom.getBody();
			fieldsAccept [3]=msgFrom.getMeta();
			ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)17,fieldsAccept));
			waitingConfirmation=false;
		}
	}
	else
	if(eventId==51)
	{
	    // The failure counterpart: an error alert, or, while waitingConfirmation is set, just
	    // clearing the flag and the busy indicator.
	    if(!waitingConfirmation)
		{
		   MessageAlert al=new  MessageAlert(currentForm,BaseCanvas.lang.getMessage(0),BaseCanvas.lang.getMessage(240),BaseCanvas.app.loadImage("al_error.png"));
		   BaseCanvas.app.getDisplay().setCurrent(al);
		}
	    else
		{
			waitingConfirmation=false;
			BaseCanvas.busyIndicator.setBusy(false);
		}
	}
	else
	if(eventId==52)
	{
		// The add-friend form is prefilled with the contact and opened with event id 45, the
		// add-friend event handled above.
		Contact contactSource=(Contact)payload;
		// The friend count is capped by AppSettings.maxFriends; message 95 is shown at the cap.
		if(friends.size()<AppSettings.maxFriends)
		{
			groupEditForm=new  RecipientForm(currentForm,BaseCanvas.lang.getMessage(138),(byte)45,contactSource);
                           	currentForm=groupEditForm;
                           	BaseCanvas.app.getDisplay().setCurrent(groupEditForm);	
		}
		else
		{
			BaseCanvas.app.getDisplay().setCurrent(new  MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(95)));
		}
	}
	else
	if(eventId==53)
	{
		// Runs a menu action by id for other forms; the busy guard in performMenuAction applies
		// here too.
		int menuId=((Integer)payload).intValue();
		performMenuAction(menuId);
	}
	else
	if(eventId==59)
	{
		// Answer to the GPS retry alert from checkGpsTimeout. The display returns to currentForm,
		// and a false answer stops tracking.
		boolean reloadSettings=((Boolean)payload).booleanValue();
		BaseCanvas.app.getDisplay().setCurrent(currentForm.getDisplayable());
		if(!reloadSettings)
		stopTracking();
	}
	else
	if(eventId==61)
	{
		// Yes first asks the platform to open a web page; the app exits either way.
		boolean yes=((Boolean)payload).booleanValue();
		if(yes)
		{
			try
			{
				BaseCanvas.app.getMidlet().platformRequest("http://www.locator.example");
			}
			catch(ConnectionNotFoundException ex)
			{
				ex.printStackTrace();
			}
		}
		exitApp();
	}
	else
	if(eventId==70)
	{
		// Answer to choice alert 70 from the start-up result: yes opens the payment options, no
		// exits.
		boolean yes=((Boolean)payload).booleanValue();
		if(yes)
		{
			try
			{
				 PaymentOptionsList alf=new  PaymentOptionsList(this,BaseCanvas.lang.getMessage(293),PaymentOptionsList.MODE_SPECIAL,this);
                 BaseCanvas.app.getDisplay().setCurrent(alf);
			}
			catch(Exception ex)
			{
			     ex.printStackTrace();	
			}
		}
		else
		{			
		  exitApp();
		}
	}
	else
	if(eventId==65)
	{
		// Fetches a user's details by id, subject to the friend limit. Result 1 opens the
		// add-friend form for anyone other than self.
		Contact p=(Contact)payload;
		if(friends.size()<AppSettings.maxFriends)
		{		
			BaseCanvas.busyIndicator.setBusy(true); 
			String [] fields=new String [1];
			fields[0]=""+p.getId();
        	ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)1,fields));
		}
		else
		{
			BaseCanvas.app.getDisplay().setCurrent(new  MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(95)));
		}
	}
	else
	if(eventId==67)
	{
		// Geocodes an address text. The query is kept in lastAddressQuery for result 16.
		lastAddressQuery=(String)payload;
		BaseCanvas.busyIndicator.setBusy(true); 
	     	ServiceDispatcher.enqueue(new MapServiceRequest(this,(byte)16,lastAddressQuery));
	}
	else
	if(eventId==68)
	{
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("EVNT_SET_LOCATION_ON_MAP()->"+eventId);
		showMyPositionOnMap();
	}
	else
	if(eventId==60)
	{
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("EVNT_SELECT_FRIEND_FOR_SOS()->"+eventId);
		groupSelectForm.setItems(friends);
                groupSelectForm.open((byte)60,this);
                BaseCanvas.app.getDisplay().setCurrent(groupSelectForm);
                groupSelectForm.refresh();
	}
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
   }

   /**
    * Adds the fix as a bookmark and centres the map on it through event 15. Unlike
    * showMyPositionOnMap, it does not switch the display; result 16 uses it when useLastLocation
    * is false.
    */
   private void  showFixOnMap(GeoFix fix)
//
// show fix on map
//
   {
	gisForm.setParentForm(this);
	gisForm.addBookmark(fix);
	gisForm.showNotify();
	gisForm.onEvent(15,fix.getPoint());
	gisForm.setStatus(SelectableMenu.statusPanel);		   
   }

   /**
    * Centres the map on my current location, with the selector on the self entry at index 0. A
    * current location must already exist.
    */
   private void showMyPositionOnMap()
//
// show self
//
   {
	mapSelector.setItemIndex(0);
	gisForm.setParentForm(this);
	BaseCanvas.app.getDisplay().setCurrent(gisForm);
	gisForm.showNotify();
	gisForm.onEvent(13,getCurrentLocation().getPoint());
	gisForm.setStatus(SelectableMenu.statusPanel);
   }

   /**
    * Closes and forgets any open service, then sets GPS mode -1 on both the status panel and the
    * self status. With mode -1, checkGpsTimeout skips all retries.
    */
   private void stopTracking()
//
// request tracking stop
//
   {
	if(locator!=null&&locator.getService()!=null)
	{
		locator.getService().close();
	}
	try
	{
		locator.setService(null);
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
	SelectableMenu.statusPanel.setGpsState((byte)-1);
        BaseCanvas.app.getSelf().getStatus().setGpsMode((byte)-1);
	BaseCanvas.clearStatusMessage();
   }

   /**
    * Sends a message as request 17 with the self id, recipients, body and meta. A copy is parked
    * so result 17 can give it the server id and, when recipients are "NaN", file it as a new
    * geo-tag.
    */
   private void sendMessage(Message message)
//
// send message
//
   {
	   BaseCanvas.busyIndicator.setBusy(true);
		String [] fields=new String [4];
		fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		fields [1]=message.getRecipients();
		fields [2]=message.getBody();
		fields [3]=message.getMeta();
		ServiceRequest.payload=new Message(message);
		ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)17,fields));		
   }

private void  sendSmsToFriends(String loctext)
//
// sms friends
//
{
    // One sender serves every message. Each chosen friend gets the address text (or "NaN" after a
    // geocoding error) and a map link built from the app's current latitude and longitude.
    SmsSender sender=new SmsSender(null);
    Enumeration e=friends.elements(); 
    Contact p;
    // The SOS friends chosen in Settings ("u4,u9"); "NaN" when none are, then every friend.
    String sos=","+BaseCanvas.app.getSosFriends()+",";
    while(e.hasMoreElements())
    {
       p=(Contact)e.nextElement();
		   // The list is wrapped in commas so ids match whole: ",u4,u9," contains ",u9," for
		   // friend 9 but not ",u49," for friend 49. A list starting with "NaN" selects every
		   // friend.
		   if(p!=null&&(sos.startsWith(",NaN")||sos.indexOf(",u"+p.getId()+",")>=0))
		   {
			   // Builds "+", the phone and ";", then cuts off the last character, so the number
			   // sent is "+" followed by the stored phone.
			   String itemToSend= "+"+p.getPhone()+";";
			   if(itemToSend.startsWith("+"))
			   {
				   itemToSend=itemToSend.substring(0,itemToSend.length()-1);
			   }
			   sender.send(itemToSend,BaseCanvas.app.getSelf().getName()+" - "+BaseCanvas.lang.getMessage(281)+" "+loctext+". "+"http://map.locator.example/?p="+BaseCanvas.app.getLocation().getLatitude()+","+BaseCanvas.app.getLocation().getLongitude()+"&id="+p.getPhone(),this);
		   }
    }
}

/**
 * Find Me is a message of TYPE_FIND_ME with a kind 6 item and a kind 1 item. The kind 1 item
 * carries a copy of the current location whose provider is set to the user's phone. It is sent as
 * request 17, like sendMessage.
 */
private void sendFindMe(String recipientList)
//
// Send Find Me
//
{
	BaseCanvas.busyIndicator.setBusy(true);
	Message mx=new  Message("Find Me");
	mx.setTimestamp(System.currentTimeMillis());
	mx.setRecipients(recipientList);
	mx.setType((byte)Message.TYPE_FIND_ME);
	MessageItem mitem=MessageItem.create((byte)1,true,false);
    GeoFix loc=new GeoFix(BaseCanvas.app.getLocation());
	loc.setProvider(BaseCanvas.app.getSelf().getPhone());
    mitem.setLocation(loc);    
    mx.addItem(MessageItem.create((byte)6,true,false));
	mx.addItem(mitem);
	String [] fields=new String [4];
	fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
	fields [1]=mx.getRecipients();
	fields [2]=mx.getBody();
	fields [3]=mx.getMeta();
	ServiceRequest.payload=new Message(mx);
	ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)17,fields));	
}

/**
 * Requests inbox messages as request 18; the fourth field stays null. Result 18 rebuilds
 * pendingList and opens the last unread entry.
 */
private void  loadMessages(String recipientList,String hours)
//
// request messages in hours
//
{
	BaseCanvas.busyIndicator.setBusy(true);
	String [] fields=new String [4];
	fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
	fields [1]=recipientList;
	fields [2]=hours; 
	ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)18,fields));	
}

/**
 * Same request 18 as loadMessages. reloadInbox uses it after each start-up and tracking reply.
 */
private void  reloadMessages(String recipientList,String hours)
//
// request messages in hours
//
{
	BaseCanvas.busyIndicator.setBusy(true);
	String [] fields=new String [4];
	fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
	fields [1]=recipientList;
	fields [2]=hours; 
	ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)18,fields));	
}

/**
 * Requests geo-tags as request 19, with the own id twice, the second time prefixed by "u". Result
 * 19 replaces geoTags and shows the bookmarks form; error 19 shows the old list.
 */
private void  loadBookmarks(String recipientList,String hours)
//
// request bookmarks in hours
//
{
	BaseCanvas.busyIndicator.setBusy(true);
	String [] fields=new String [4];
	fields [0]=String.valueOf(BaseCanvas.app.getSelf().getId());
	fields [1]="u"+BaseCanvas.app.getSelf().getId();
	fields [2]=recipientList;
	fields [3]=hours;
	ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)19,fields));	
}

/**
 * The menu button runs the highlighted item's action. The back button saves the data and sends
 * event 2 with false, which returns control to the parent.
 */
public final void onButtonPressed(ButtonEvent bx)
{	
	if(menuButton==bx&&!BaseCanvas.busyIndicator.isBusy())
	{
		performMenuAction(getItem(getSelectedIndex()).getAction());
	}
        else
        if(buttonBar.getBackButton()==bx)
	{
	   BaseCanvas.app.saveData(); 
	   onEvent(2,Boolean.FALSE);
	}
}

private void  performMenuAction(int menuId)
//
// perform menu action
//
{
  // While the busy indicator is on, every action is ignored, whether it comes from the menu button
  // or from event 53.
  if(BaseCanvas.busyIndicator.isBusy())
  {
	  return;
  } 	
  switch(menuId)
  {
        // Find Me: a stored list other than "NaN" leads to a choice alert with event 46. Without
        // one, the friend picker opens with event 26.
        case 1:
				if(!BaseCanvas.app.getFindMeFriends().startsWith("NaN"))
				{
				    ChoiceAlert alert=new ChoiceAlert(this,"Find Me",BaseCanvas.lang.getMessage(211),BaseCanvas.app.loadImage("rpin.png"),46);
			            BaseCanvas.app.getDisplay().setCurrent(alert);
				}
				else
				{
				    groupSelectForm.setItems(friends);
                                    groupSelectForm.open((byte)26,this);
                                    BaseCanvas.app.getDisplay().setCurrent(groupSelectForm);
                                    groupSelectForm.refresh();
				}
	return; 		
	case 2:
				 // The find-by-phone form is opened with event id 7, the phone lookup handled in
				 // onEvent.
				 groupEditForm=new RecipientForm(this,BaseCanvas.lang.getMessage(76),(byte)7,null);
		         currentForm=groupEditForm;
		         BaseCanvas.app.getDisplay().setCurrent(groupEditForm);	
		return;
	case 3:
				  // Add friend, capped by AppSettings.maxFriends; the form is opened with event id
				  // 45.
				  if(friends.size()<AppSettings.maxFriends)
				  {
				    groupEditForm=new  RecipientForm(this,BaseCanvas.lang.getMessage(138),(byte)45,null);
		         	    currentForm=groupEditForm;
		         	    BaseCanvas.app.getDisplay().setCurrent(groupEditForm);	
				  }
				  else
				  {
					  BaseCanvas.app.getDisplay().setCurrent(new  MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(95)));
				  }
			    return;
		case 4:
			 groupsForm.setItems(friends);
			 groupsForm.onEnter(this);
			 BaseCanvas.app.getDisplay().setCurrent(groupsForm);	
			 groupsForm.refresh();
			return;  
	case 5: 
	                showMyPositionOnMap();
			return;
	case 7:
		        bookmarksForm.configure((byte)0,friendsForm);
		        loadBookmarks("NaN","-30");
		return;
	case 8:
		         settingsForm.buildMenu();
		         BaseCanvas.app.getDisplay().setCurrent(settingsForm);	
				 settingsForm.refresh();
	 return;
	case 9:  
	BaseCanvas.app.getDisplay().setCurrent( new ChoiceAlert(this,BaseCanvas.lang.getMessage(71),BaseCanvas.lang.getMessage(64),BaseCanvas.app.loadImage("lock.png"),1));
	return;
	case 10:
		                statusForm.show(BaseCanvas.app.getSelf().getStatus(),settingsForm);
		                BaseCanvas.app.getDisplay().setCurrent(statusForm);
			  return;
	case 11:
	                if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("FreeMemory()->"+freeMemoryPercent());
			BaseCanvas.app.getDisplay().setCurrent(AppSettings.alertForm);	
	return;
	case 13:
	                if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("_CREATE_GPS_PHOTO()->");
			// The camera form is built once, on first use, and reused afterwards.
			if(cameraForm==null)
			{
				cameraForm=new CameraForm(this);
			}
			BaseCanvas.app.getDisplay().setCurrent(cameraForm);
			cameraForm.initPlayback();
			cameraForm.refresh();
	return;
	case 16: 
	   BaseCanvas.app.getDisplay().setCurrent(friendsForm);
	   friendsForm.refresh();
	return;
	case 17:
		   // Geo-tag. Without tracking, an address form opens with useLastLocation cleared, so its
		   // result 16 only shows the found place. With tracking, the tag is created at the
		   // current point unless the cap is reached.
		   if(!SelectableMenu.statusPanel.isTracking())
                   {
                                useLastLocation=false;
                                BaseCanvas.app.getDisplay().setCurrent(new   AddressForm(this,BaseCanvas.lang.getMessage(130)));
                                return;
		   }
			   // Geo-tags are capped by AppSettings.maxPlaces; message 96 is shown at the cap.
			   if(geoTags.size()<AppSettings.maxPlaces)
			   {
				GeoPoint loc=getCurrentLocation().getPoint();
				if(loc!=null)
				{
					bookmarkEditForm=new  BookmarkEditForm(this,BaseCanvas.lang.getMessage(130),"Geo-tag",loc);
					BaseCanvas.app.getDisplay().setCurrent(bookmarkEditForm);
				}
				return;
			   }
					 BaseCanvas.app.getDisplay().setCurrent(new   MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(96)));
	return;
	case 18: 
						   TextInputBox input=new   TextInputBox(this,BaseCanvas.lang.getMessage(24),"",20,3,BaseCanvas.lang,BaseCanvas.app);
						   BaseCanvas.app.getDisplay().setCurrent(input);
	return;		   
	case 19: 
		                composeForm.setParentForm(friendsForm);
				composeForm.reset();
		                BaseCanvas.app.getDisplay().setCurrent(composeForm);
				break;	 	       
	case 20: 
	     BaseCanvas.clearStatusMessage();
		 // The inbox opens from the cached pendingList only when the list is not empty and
		 // unreadCount is 0 or less; otherwise a reload through result 18 is requested.
		 if(pendingList.size()!=0&&unreadCount<=0)
		 {
		  messagesForm.setItems(pendingList);
		  BaseCanvas.app.getDisplay().setCurrent(messagesForm);	
		  messagesForm.refresh();
		  return;
		 }
		 loadMessages("NaN","-30");
	return;
	case 21: 
	           // SOS needs at least one friend. sosSmsPending makes the address result, or its
	           // error, send the SMS to the SOS friends (all friends when none are chosen).
	           if(!friends.isEmpty())
		   {
		      sosSmsPending=true;
		      // GeoPoint takes longitude first here.
		      GeoPoint loc=new GeoPoint(BaseCanvas.app.getLocation().getLongitude(),BaseCanvas.app.getLocation().getLatitude());
		      ServiceDispatcher.enqueue(new MapServiceRequest(this,(byte)15,loc));
		      return;
		   }
			   BaseCanvas.app.getDisplay().setCurrent(new MessageAlert(this,MessageAlert.TYPE_ERROR,BaseCanvas.lang.getMessage(288)));
	return; 
	case 22: 
				{
		          // A fixed request 101; the busy indicator stays on until dispatch hides it.
		          BaseCanvas.busyIndicator.setBusy(true);
		          String [] fields=new String [3];
		          fields[0]=String.valueOf(BaseCanvas.app.getSelf().getId());
		          fields[1]= String.valueOf("kidslocator");
		          fields[2]= String.valueOf("5.00");
		          ServiceDispatcher.enqueue(new ServiceRequest(this,(byte)101,fields));
		          return;
				}
	default:
	break;
  }
 }

 protected final void keyPressed(int keyCode)
//
// process key
//
 {
  // The base class handles the key first; translated action 42 then brings back a running report
  // form.
  super.keyPressed(keyCode);
  int action=this.translateKey(keyCode);
  if(action==42&&reportForm!=null&&reportForm.isRunning())
  {
	  BaseCanvas.app.getDisplay().setCurrent(reportForm);
	  reportForm.refresh();
  }
 }
 
 /**
  * Called on each report-loop pass and once from result 1. It sends at most one request per call:
  * the start-up request 10, a location report 3, or nothing when no report is due. Exceptions are
  * only logged.
  */
 private void updateLocationReport()
//
// update location report
//
{
	try
	{
		GeoFix fix=getCurrentLocation(); 
		if(sessionToken!=null&&!this.stopRequested)
		{
			// Two fixes more than 30 apart in getTime units re-arm firstFix. lastFix follows the
			// previous fix only while a session is open.
			if(lastFix!=null&&Math.abs(lastFix.getTime()-fix.getTime())>30.0F)   
			{
				firstFix=true;
			}
			lastFix=fix;
		}
		// A report is due when updatePending is set, or when updateTicks has passed
		// updateIntervalTicks. With 240 the check holds back for counts 0 to 240, so the send
		// comes on about the 242nd pass, roughly a minute. The counter advances only while
		// firstFix is true.
		if((!firstFix||updateTicks++<=updateIntervalTicks)&&!updatePending)
	 	{
		    return;
		}
		updateTicks=0;
		updatePending=false;
		// While skipNextReport is still true (the first due pass), this block is passed over and
		// the start-up request 10 is sent instead of a location report; its result fills friends
		// and settings. Clearing statusUpdatesEnabled (error 10 with code -1) also routes the next
		// due pass down there, and that path turns reports back on.
		if(!skipNextReport&&statusUpdatesEnabled)
		{
		   // With a session and a report form, the provider text carries the max speed, max
		   // altitude and GPS state, for example "rp-ms-12-ma-300-gps-1".
		   BaseCanvas.app.getSelf().setLastSeen(PhoneUtils.currentTimeString());
		   if(sessionToken!=null)     
		   {
			   if(reportForm!=null)
			   {
				   String isGpsOn=isTracking()?"1":"0";
			       fix.setProvider("rp-ms-"+reportForm.getMaxSpeed()+"-ma-"+reportForm.getMaxAltitude()+"-gps-"+isGpsOn);
			   }
		    }
			String reportToken="NaN";
			if(sessionToken!=null)
			{
				reportToken=sessionToken;	
			}
	  		String [] fields=new String [5];
	  		fields[0]=""+BaseCanvas.app.getSelf().getId(); 
	  		fields[1]=StringCodec.encode(fix.serialize());
	  		fields[2]=reportToken;
	  		fields[3]=StringCodec.encode(BaseCanvas.app.getSelf().getStatus().getReportFlag());
			// The fifth field names the friends whose positions come back in result 3: the SOS ids
			// in SOS mode, otherwise all friend ids ("NaN" when there are none).
			if(this.sosMode)
			{
				fields[4]=sosFriend;
			}
			else
			{
		 	    fields[4]=joinFriendIds();
			}
	  		if(sessionToken!=null)
	  		{
		   	   LocationReportForm.reportCounter++;
	  		}
	  		ServiceDispatcher.enqueue( new ServiceRequest(this,(byte)3,fields));
			// After a stop request this was the last report with the token. The session state is
			// cleared, so later reports send "NaN".
			if(sessionToken!=null&&stopRequested)
			{
				sessionToken=null;
				stopRequested=false;
				SelectableMenu.statusPanel.setLeftIcon((byte)-1);
				lastFix=null;
			}
			return;
	   }
	   // Start-up path, taken on the first due pass and again after reports were disabled. It
	   // sends request 10 with the fix and the literal "j2me"; result 10 loads settings and
	   // friends.
	   skipNextReport=false;
	   statusUpdatesEnabled=true;
	   String [] listFields=new String[3];
	   listFields[0]=""+BaseCanvas.app.getSelf().getId();
	   listFields[1]=StringCodec.encode(fix.serialize());
	   listFields[2]="j2me";
	   ServiceDispatcher.enqueue( new ServiceRequest(this,(byte)10,listFields));
	} 
    catch(Exception ex)
       {
	  if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("StatusUpdate(error)->"+ex.getMessage());   
	  ex.printStackTrace();
       }
}

/**
 * Free heap as a whole percentage. Multiplying before dividing keeps precision: 1,000,000 free of
 * 4,000,000 bytes gives 25.
 */
private static long freeMemoryPercent()
//
// return free memory available percent  
//
{
	return Runtime.getRuntime().freeMemory()*100L/Runtime.getRuntime().totalMemory();
}

/**
 * Body of the report thread. It sleeps 250 ms and then runs one pass, so every tick count in this
 * class is in passes of a little over 250 ms. Each pass has its own try, so a failing step skips
 * the rest of that pass but not the loop, which ends only when running is cleared.
 */
public final void run()
//
// thread for location reports and periodic refresh
//
{
if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("MainMenu.run()->");
// The busy indicator stays on until a request result or a GPS setup thread hides it.
BaseCanvas.busyIndicator.setBusy(true);   
SelectableMenu.statusPanel.setEnabled(true);  
  while(running)
  {
      sleepMillis(250);
      try
      {
	  updateLocationReport();
	  checkGpsTimeout();
		// A pending start brings this menu back to the front after 21 passes (about 5 s) and then
		// clears itself. pendingStartTicks only advances while a start is pending.
		if(pendingStart&&(pendingStartTicks++>20))
		{
			pendingStartTicks=0; 
			pendingStart=false; 
			BaseCanvas.app.getDisplay().setCurrent(this);
		}
		// Repeats the unread notice about every ten minutes (2400 passes) while unread messages
		// remain.
		if(unreadCount>0&&unreadNoticeTicks++>2400)
		{
			    unreadNoticeTicks=0;
				BaseCanvas.showStatusMessage(BaseCanvas.lang.getMessage(182)+" "+unreadCount+" "+BaseCanvas.lang.getMessage(183));
		}
		if(blinkTicks++ >20)
                {
		    if(BaseCanvas.indicatorVisible)
                    {blinkTicks=0;BaseCanvas.hideIndicator();}else
                    {blinkTicks=10;BaseCanvas.showIndicator();}
                    // The map refresh and the garbage collection run only on blink toggles, so
                    // every 3 to 5.5 seconds rather than on every pass.
                    if(gisForm!=null&&gisForm.isShown())
		    {gisForm.refresh();}
		    Runtime.getRuntime().gc();
                    System.gc();
	       }
		if(!BaseCanvas.busyIndicator.isBusy()&&idleTicks++>4)
		{
			idleTicks=0;
		}
                 // Only one form is refreshed per pass, while MessageAlert.tick runs on every
                 // pass.
                 this.refreshOpenForm();
                 MessageAlert.tick();
       }
		catch(Exception ex)
        {
			ex.printStackTrace();
        }
    }
}

   /**
    * Acts only while self's GPS mode is above -1. An external receiver in a state above 1 for 120
    * passes (about 30 s) is reset; state 0 or 1 clears the wait. A Bluetooth scan running for 240
    * passes is abandoned and restarted. The built-in receiver is reopened after 240 passes without
    * a fix, up to three times, and then the user is asked with choice alert 59.
    */
   private void checkGpsTimeout()
//
// restart or rescan gps when no fix arrives
//
{
	if(BaseCanvas.app.getSelf().getStatus().getGpsMode()>-1)
	{	
		if(!gpsSupported)
		{
			if(!scanning&&(locator.getService()!=null)&&!locator.getStart().isInternal())
			 {	
			    if((locator.getService().getState()>1)&&gpsWaitTicks++>120)
			    {
				gpsWaitTicks=0; 
				try
				{
				 locator.getService().reset();
                 return;
		}
		catch(Exception ex)
		{
                  hideBusy();
                  SelectableMenu.statusPanel.setGpsState((byte)-1);
                  return;
		}
			    }
			    if(locator.getService().getState()<2)
				{
					gpsWaitTicks=0;
					return;
				}
			}
			else			
			if(scanning&&gpsWaitTicks++>240)
			{
			 scanning=false;
			 gpsWaitTicks=0;
			 gpsDeviceName="";
			 gpsDeviceAddress="";
			 // A fresh locator plus the cleared device name and address make startLocationService
			 // scan again instead of reconnecting.
			 locator=new  LocationPair();
			 startLocationService();	
			 return;
			}	
		}
		else
		if(locator.getService()!=null&&(locator.getService().getState()>1)&&gpsWaitTicks++>240)
		{
			 gpsWaitTicks=0;
			 if(gpsRetries++<3)
			 {
				 if(locator!=null&&locator.getService()!=null)
				 {
				    locator.getService().close();
					// The one-second pause runs on the report thread, so the whole loop waits with
					// it.
					sleepMillis(1000);
                    scanForGps();
                    return;
				 }
			 }
			 else 
			 {
				    BaseCanvas.app.getDisplay().setCurrent(new  ChoiceAlert(this,BaseCanvas.lang.getMessage(241),BaseCanvas.lang.getMessage(242),BaseCanvas.app.loadImage("gps.png"),59,BaseCanvas.lang.getMessage(243),BaseCanvas.lang.getMessage(4)));
			 }
		}
	}
   }


   /**
    * Refreshes at most one form, the first in this order that reports being shown. The map gets
    * tick instead of refresh. Only when none is shown is the menu itself repainted.
    */
   private void refreshOpenForm()
//
// refresh the currently shown form
//
   {
	 if(groupEditForm!=null&&groupEditForm.isShown())
	 {
		groupEditForm.refresh();
		return;
	 } 
         else if(composeForm!=null&&composeForm.isShown())
         {
		composeForm.refresh();
                return;
         }
	 else if(statusForm!=null&&statusForm.isShown())
	 {
                statusForm.refresh();
		return;
         }
	 else if(groupsForm!=null&&groupsForm.isShown())
	 {
		groupsForm.refresh();
		return;
	 }
 	 else if(groupSelectForm!=null&&groupSelectForm.isShown())
	 {
		groupSelectForm.refresh();
		return;
	 }
	 else if(reportForm!=null&&reportForm.isShown())
	 {
		 reportForm.refresh();
		 return;
	 }
 	 else if(gpsDeviceForm!=null&&gpsDeviceForm.isShown())
	 {
		gpsDeviceForm.refresh();
		return;
	 }
	 else if(gisForm!=null&&gisForm.isShown())
	 {
		gisForm.tick();
		return;
	 }
	else if(gisForm!=null&&gisForm.listForm!=null&&gisForm.listForm.isShown())
	 {
		gisForm.listForm.refresh();
		return;
	 }
	else if(cameraForm!=null&&cameraForm.isShown())
	 {
		 cameraForm.refresh();
		 return;
	 }
	else if(settingsForm!=null&&settingsForm.isShown())
	 {
		   settingsForm.refresh();
		   return;
	 }
	else if(friendsForm!=null&&friendsForm.isShown())
	 {
		   friendsForm.refresh();
		   return;
	 }
	else if(bookmarksForm!=null&&bookmarksForm.isShown())
	 {
		   bookmarksForm.refresh();
		   return;
	 }
	else if(messagesForm!=null&&messagesForm.isShown())
	 {
		   messagesForm.refresh();
		   return;
	 }
	else 
	if(bookmarkEditForm!=null&&bookmarkEditForm.isShown())
	{
		bookmarkEditForm.refresh();
		   return;
	}
	this.repaint();
   }

   /**
    * When the menu becomes visible while the report, device, settings or friends form still
    * reports being shown, the display is handed back to that form. Either way currentForm becomes
    * this menu and the unread notice wait restarts.
    */
   public final void showNotify()
//   
// show self again  
//
 {
    super.showNotify();
    BaseCanvas.pendingScreen=null;
    if(reportForm!=null&&reportForm.isShown())
    {   
    	BaseCanvas.app.getDisplay().setCurrent(reportForm);
    }
    else
    if(gpsDeviceForm!=null&&gpsDeviceForm.isShown())
    {   
    	BaseCanvas.app.getDisplay().setCurrent(gpsDeviceForm);
    }
    else
    if(settingsForm!=null&&settingsForm.isShown())
    {   
    	BaseCanvas.app.getDisplay().setCurrent(settingsForm);
    }
    else
    if(friendsForm!=null&&friendsForm.isShown())
    {   
    	BaseCanvas.app.getDisplay().setCurrent(friendsForm);
    }
    currentForm=this;
	Runtime.getRuntime().gc();
	unreadNoticeTicks=0;
 }

    /**
     * Starts the report thread once; a call while it runs does nothing. After stopThread, a new
     * call starts a fresh thread.
     */
    public final void startReportThread()
    {
	  if(!running)
	   {
	     running=true;
	     new  Thread(this).start(); 
	   }    
    }

    private void stopThread()
    {
     running=false;
    }
    
   private void exitApp()
   {
	try{ 
	         // Selected friends except self are saved through setFindMeFriends with the trailing comma
	         // removed, e.g. "u5,u9". An empty selection leaves the stored value alone. Settings
	         // are saved before the thread stops and the MIDlet is destroyed.
	         String sl=serializeSelectedFriends();
		if(sl.length()>0&&!sl.startsWith("NaN"))  
                {
                   if(sl.endsWith(","))
                   {
                     sl=sl.substring(0,sl.length()-1);
                   }
                   BaseCanvas.app.setFindMeFriends(sl);
                }
       }
       catch(Exception ex)
        { 
	     ex.printStackTrace();
        } 
    	BaseCanvas.app.saveData();
    	// With busy on, performMenuAction ignores any input during shutdown.
    	BaseCanvas.busyIndicator.setBusy(true);
    	stopThread(); 
        BaseCanvas.app.getMidlet().notifyDestroyed();             
   }
     
     /**
      * Sleeps the calling thread; an interruption just ends the sleep early.
      */
     private static void sleepMillis(int millis)
     {
     	try{
     	Thread.sleep(millis);
     	}
     	catch(Exception ex){}
     }

     /**
      * Receives a successful reply; eventType is the request type that was enqueued. Most branches
      * parse a ";"-separated text and update the shared lists and forms. Paths that reach the end
      * hide the busy indicator and refresh a visible map. The start-up branch returns early when
      * it shows its alert or the payment reminder.
      */
     public final void dispatch(byte eventType,byte errorCode,Object payload)
     {
      if(eventType==10)
      {
	 MainMenu.lastPayload=	 payload; 
         String groupText=(String)payload; 
	// A placeholder tracking event with id -1 goes in first. A later start-up result keeps the
	// one there.
	TrackingEvent placeholder=new TrackingEvent();
	placeholder.setId(-1L);
	placeholder.setName(BaseCanvas.lang.getMessage(140));
	if(trackingEvents.isEmpty()||((TrackingEvent)trackingEvents.elementAt(0)).getId()!=-1L)
	trackingEvents.addElement(placeholder);
	// The start-up reply has five ";"-separated parts: settings, groups, friends, messages and
	// people. Only settings and friends are used beyond logging.
	TextTokenizer tz=new TextTokenizer(groupText,";");
	String serial_settings=tz.nextToken(); String serial_groups= tz.nextToken(); String serial_friends= tz.nextToken(); String serial_messages= tz.nextToken(); String serial_people= tz.nextToken();
	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(serial_settings)->"+serial_settings);
	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(serial_groups)->"+serial_groups);
	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(serial_friends)->"+serial_friends);
	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(serial_messages)->"+serial_messages);
	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(serial_people)->"+serial_people);
	// Until the settings give the server's version, the app's own in the number form of the check
	// below ("1.3.9" gives "1.39"), so no update is offered.
	String version=BaseCanvas.app.getAppVersion().substring(0,3)+BaseCanvas.app.getAppVersion().substring(4);
	if(!serial_settings.startsWith("NaN"))
        {
		try
		{
			 // Settings are "$"-separated: as, cashUpdated, encrypted, caseTypeName, caseComment,
			 // one skipped token, verMin and the server version. as and cashUpdated are parsed
			 // only to check them. A malformed value throws into the catch below, which skips both
			 // alerts and goes on with the friends.
			 TextTokenizer stokz=new  TextTokenizer(serial_settings,"$"); 
			 String as=stokz.nextToken();
			 String cashUpdated=stokz.nextToken();
			 String encrypted=stokz.nextToken();
			 String caseTypeName=stokz.nextToken();
			 String caseComment=stokz.nextToken(); 
			 stokz.nextToken();
			 String verMin=stokz.nextToken();
			 version=stokz.nextToken();
			 if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(verMin)->"+verMin);
			 if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(ver)->"+version);
			 if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(caseTypeName)->"+caseTypeName);
			 if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("startUp(caseComment)->"+caseComment);
			 Integer.valueOf(as).byteValue();
			 Long.parseLong(cashUpdated);
			 String alertText=null;
			 // Choice alert 70 appears when caseTypeName is not "NaN" or encrypted is non-zero.
			 // Returning here leaves friends unloaded and skips request 1.
			 if(!caseTypeName.startsWith("NaN"))
			 {alertText=BaseCanvas.lang.getMessage(290);}else 
			 if(Integer.valueOf(encrypted).intValue()!=0)
			 {
			      alertText=BaseCanvas.lang.getMessage(290);
			 }
			 if(alertText!=null)
			 {
			   hideBusy();
			   this.repaint();
			   BaseCanvas.app.getDisplay().setCurrent(new   ChoiceAlert(this,BaseCanvas.lang.getMessage(26),alertText,BaseCanvas.app.loadImage("al_error.png"),70));
			   return;
			 }
			 // The reminder shows when cashUpdated is at most 259200000 ms (three days) after now,
			 // including any time already past; a value two days ahead qualifies. This path also
			 // returns before the friends are loaded.
			 if(!MainMenu.reminderShown&&Long.parseLong(cashUpdated)-System.currentTimeMillis()<=259200000L)   
			 {
				   PaymentDialog alf=new PaymentDialog(this,BaseCanvas.app.getLocale().getMessage(289),this);
                   BaseCanvas.app.getDisplay().setCurrent(alf);
		           BaseCanvas.busyIndicator.setBusy(false);
				   MainMenu.reminderShown=true;
				   return;
			 }
	 }
	 catch(Exception E)
	 {E.printStackTrace();}  
	} 
		// Friends are always cleared; a "NaN" friends part leaves the list empty.
		friends.removeAllElements();
		if(!serial_friends.startsWith("NaN"))
		{
				   // Friend records are ","-separated and parsed by Contact.parse. They replace
				   // the list, then the whole list is sorted.
				   TextTokenizer friendstz=new  TextTokenizer(serial_friends,",");
                                    while(friendstz.hasMoreElements())
                                    {
                                       String friendRecord=friendstz.nextToken();
			               friends.addElement(Contact.parse(friendRecord));
                                    }
				  PhoneUtils.sort(friends,true);
		  }
			 groupsForm.setItems(friends);
			 reloadInbox();
			 // Versions compare as floats after dropping the second dot: server "1.42" against app
			 // "1.3.9", read as 1.39, offers the update through choice alert 57. Autostart skips
			 // the check and starts location at once. Without a newer version, GPS mode is set to
			 // 1 before location starts.
			 float tversion=Double.valueOf(version).floatValue();
			 String appVersion=BaseCanvas.app.getAppVersion();
			 float myversion=Double.valueOf(appVersion.substring(0,3)+appVersion.substring(4)).floatValue();
			 if(BaseCanvas.app.isAutoStart())
			 {
				pendingStart=true;
		        BaseCanvas.busyIndicator.setBusy(true);
	  	        startLocationService();
			 }
			 else   
			 if(myversion<tversion)
			  {
                                  BaseCanvas.app.getDisplay().setCurrent(new   
                                  ChoiceAlert(this,BaseCanvas.lang.getMessage(250),BaseCanvas.lang.getMessage(252)+" "+myversion+". "+BaseCanvas.lang.getMessage(265)+tversion+". "+BaseCanvas.lang.getMessage(253),BaseCanvas.app.loadImage("renew.png"),57));
			  }
			  else
			  {
		                                    BaseCanvas.app.getSelf().getStatus().setGpsMode((byte)1);
						    pendingStart=true;
		                                    BaseCanvas.busyIndicator.setBusy(true);
	  	                                    startLocationService();
                                                    this.repaint();
			  } 	  
	// Request 1 for the own id follows each start-up that gets this far; its result saves the
	// user's own details and forces a report.
	String [] fields=new String[1];
        fields [0]=""+BaseCanvas.app.getSelf().getId();
        ServiceDispatcher.enqueue(new  ServiceRequest(this,(byte)1,fields));
      }
      else
      if(eventType==1)
      {
         // The decoded record is loaded into a temporary contact. The own id is saved and loaded
         // into self; any other id opens the prefilled add-friend form, which returns to the
         // groups form. Either way a report is forced and attempted at once.
         String info=StringCodec.decode((String)payload);
         if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("GET_USER_INFO()->"+info);
				     Contact p=new Contact();
			             p.load(info);
			 	     if(p.getId()==BaseCanvas.app.getSelf().getId())
				     {
					BaseCanvas.app.saveUserInfo(info);
					BaseCanvas.app.getSelf().load(info);
				     }
				     else
				     {	 
					groupEditForm=new  RecipientForm(groupsForm,BaseCanvas.lang.getMessage(138),(byte)45,p);
                                     	BaseCanvas.app.getDisplay().setCurrent(groupEditForm);			 
				     } 
				    this.updatePending=true;
		                    this.updateLocationReport();
      }
      else
      if(eventType==3)
      {
         String gotdata=(String)payload; 
         // The reply's first part is the encoded tracked-friends list, or "NaN"; the next two
         // parts are skipped. An empty reply does nothing, not even the inbox reload.
         if(gotdata!=null&&gotdata.length()>0)
         {
             TextTokenizer replyTokens=new  TextTokenizer(gotdata,";");
             String trackedFriends=replyTokens.nextToken(); 
             replyTokens.nextToken(); 
             replyTokens.nextToken(); 
             if(!trackedFriends.startsWith("NaN"))  
                        {
		           trackedFriends=StringCodec.decode(trackedFriends);
			   if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("tracked()->"+trackedFriends);
			     GeoFix friendFix=null;
			     String unlocatedNames="";
                             // Decoded entries repeat id, state and one more token. That token is
                             // a fix record when the state starts with "OK"; otherwise it is an
                             // image number that is only parsed. Ids here are plain numbers
                             // without the "u" prefix.
                             TextTokenizer tzx=new  TextTokenizer(trackedFriends,";");
			     int unlocatedCount=0;
			    while(tzx.hasMoreElements())   
			    {
				   String friendIdText=tzx.nextToken();
				   long friendId=Long.parseLong(friendIdText);
                                   String state=tzx.nextToken();
                                    if(state.startsWith("OK"))
                                    {
					friendFix=new  GeoFix(tzx.nextToken());
					String address="";
					// In SOS mode a located friend who is not yet selected is added, so the map
					// can show everyone returned.
					if(sosMode&&findSelectedFriend(friendId)==null)
					{
					      ensureSelected(friendIdText);					
					}
					if(findSelectedFriend(friendId)!=null)
					{
						   // The address is kept only when the friend moved less than 100 in
						   // distanceTo units. The new fix's source wins if it is longer than two
						   // characters and not "nan"; otherwise the old source stays. A larger
						   // move or no earlier location leaves the address empty.
						   if((findSelectedFriend(friendId).getLocation()!=null)&&findSelectedFriend(friendId).getLocation().distanceTo(friendFix)<100.0F)
						   {
							   if(friendFix.getSource().trim().length()>2&&!friendFix.getSource().toLowerCase().startsWith("nan"))
							   {
								 address=friendFix.getSource();   
							   }
							   else
							   {
								 address=findSelectedFriend(friendId).getLocation().getSource();
							   }
						   }
						   findSelectedFriend(friendId).setLocation(friendFix);
						   findSelectedFriend(friendId).getLocation().setSource(address);
						   findSelectedFriend(friendId).setTracked(true);
						   findSelectedFriend(friendId).setVisibleOnMap(true);
					           findSelectedFriend(friendId).setLastSeen(PhoneUtils.formatTime(friendFix.getTime()));
					}
					// The same fix, address and last-seen time go to the friend-list entry, which
					// is also given StatusInfo.trackedState.
					if(lookupFriend(friendId)!=null)
					{
							 lookupFriend(friendId).setLocation(friendFix);
                                                         lookupFriend(friendId).setStatusCode(StatusInfo.trackedState);
							 lookupFriend(friendId).getLocation().setSource(address);
							 lookupFriend(friendId).setLastSeen(PhoneUtils.formatTime(friendFix.getTime()));
							groupsForm.setItems(friends);
							groupsForm.refresh();
					}
					continue;
                                   }
					  String friendStateImage=tzx.nextToken();
					  // unlocatedCount counts entries without a fix, and names are joined as "A, B".
					  // More than one switches to the plural texts 298 and 299.
					  if(unlocatedCount++>0)
					  {
                                           unlocatedNames+=", ";
					  }
					  unlocatedNames+=lookupFriend(friendId).getName();
					  try
					  {
						   Integer.valueOf(friendStateImage).intValue();
					  }
					  catch(Exception ex)
					  {ex.printStackTrace();}
			    }	
			    String msg; 
			    if(unlocatedCount>1)
			    {
				msg=BaseCanvas.lang.getMessage(298)+" "+unlocatedNames+" "+BaseCanvas.lang.getMessage(299)+"\n";  
			    }
			    else
			    {
			       msg=BaseCanvas.lang.getMessage(143)+" "+unlocatedNames+" "+BaseCanvas.lang.getMessage(144)+"\n";   			     
			    }  
			    // Leaving SOS mode, the selector points at the last selected entry and the map
			    // centres on friendFix, the fix of the last located entry in the reply. Names
			    // without a fix appear in an alert over the map. When nobody was located, the
			    // alert appears over the groups form instead.
			    if(sosMode)
			    {
				sosMode=false;
				mapSelector.setItemIndex(selectedFriends.size()-1);
				if(friendFix!=null)
				{
					BaseCanvas.app.getDisplay().setCurrent(gisForm);
                                	gisForm.onEvent(13,friendFix.getPoint());
                                	gisForm.setStatus(SelectableMenu.statusPanel);
					if(unlocatedNames.length()>0)
					{
				            MessageAlert al=new MessageAlert(gisForm,MessageAlert.TYPE_INFO,msg);
                                            BaseCanvas.app.getDisplay().setCurrent(al);
					}
				}
				else
				{
						MessageAlert al=new MessageAlert(groupsForm,MessageAlert.TYPE_INFO,msg);
                                                BaseCanvas.app.getDisplay().setCurrent(al);
				}				    
				sosFriend="";
			    }
                        }
               // Each non-empty report reply also reloads the inbox, so unread messages open
               // through result 18.
               reloadInbox();
	   }
      }
      else
      if(eventType==22)
      {
	 // The parked copy tells which list to search, with "NaN" recipients meaning geoTags. Entries
	 // with a matching id are removed, and the form is refreshed.
	 Message deleted= (Message)ServiceRequest.payload;
	 if(deleted.getRecipients().startsWith("NaN"))
	 {
		 for(int i=0;i<geoTags.size();i++)
		 {
			 if(((Message)geoTags.elementAt(i)).getId()==deleted.getId())
			 {
				geoTags.removeElementAt(i);
			 }
		 }
		 bookmarksForm.setItems(geoTags);
		 bookmarksForm.refresh();
	 }
	 else
	 {
		for(int i=0;i<pendingList.size();i++)
                 {
		   if(((Message)pendingList.elementAt(i)).getId()==deleted.getId())
		   {
			pendingList.removeElementAt(i);
		   }
		}
		 messagesForm.setItems(pendingList);
		 messagesForm.refresh(); 
	 }
      }
      else
      if(eventType==20)
      {
		String result=(String)payload;        
		TextTokenizer replyTokens=new  TextTokenizer(result,";");
                replyTokens.nextToken();
		String messageIds=replyTokens.nextToken();
		Message message=(Message)ServiceRequest.cachedData; 
		TextTokenizer rx=new  TextTokenizer(messageIds,",");
                // Only messages from others lower unreadCount. The reply's second token is a
                // ","-separated list passed to markRead. message is replaced by the updated entry
                // so the selection below shows the new state.
                if(message.getSenderId()!=BaseCanvas.app.getSelf().getId())
		{
			unreadCount--;
			for(int i=0;i<pendingList.size();i++)
			{
				if(((Message)pendingList.elementAt(i)).getId()==message.getId())
			        {
				while(rx.hasMoreElements())
				{
					((Message)pendingList.elementAt(i)).markRead(rx.nextToken());
				}
				    if(((Message)pendingList.elementAt(i)).getReadTime()<1L)
				    {((Message)pendingList.elementAt(i)).setReadTime(System.currentTimeMillis());}
				    message=new Message((Message)pendingList.elementAt(i));
				}
			}
				messagesForm.setItems(pendingList);
			    	messagesForm.refresh(); 	
		}
		else
		{
			for(int i=0;i<geoTags.size();i++)
			{
				if(((Message)geoTags.elementAt(i)).getId()==message.getId())
			        {
				   while(rx.hasMoreElements())
				   {
					((Message)geoTags.elementAt(i)).markRead(rx.nextToken());
				   } 
				   message=new Message((Message)geoTags.elementAt(i));
				}
			}
			bookmarksForm.setItems(geoTags);
			bookmarksForm.refresh();
		}
		// After the lists are updated, the inbox, bookmarks or compose form that is shown displays
		// the updated message.
		hideBusy();
		if(messagesForm.isShown())
		{
			messagesForm.showMessage(message.getId());
		}
		else
		if(bookmarksForm.isShown())
		{
			bookmarksForm.openById(message.getId());
		}
		else
		if(composeForm.isShown())
		{
			composeForm.onEvent(44,message);
		}   
      }
      else
      if(eventType==18)
      {    
        String result=(String)payload;
	TextTokenizer tokens=new  TextTokenizer(result,";");
	MessagesForm.setTotalCount(Integer.parseInt(tokens.nextToken()));
	MessagesForm.setPageSize(Integer.parseInt(tokens.nextToken()));
        // The list is rebuilt after the two header tokens (total and page size, for the inbox's
        // paging) and keeps only messages whose read time is 0.
        pendingList.removeAllElements();
        while(tokens.hasMoreElements())
	{
	     String record=tokens.nextToken();
	     Message mess =new  Message(record,false);
             if(mess.getReadTime()==0L)
             {
               pendingList.addElement(mess);
	     }
	}
        // unreadCount follows the rebuilt list. The last unread entry is marked read through event
        // 35 and opened in the message detail form with event 36. An empty list opens nothing.
        unreadCount=pendingList.size();
        if(pendingList.size()>0)
        {
           Message newest=(Message)pendingList.elementAt(pendingList.size()-1);
	   MessageDetailForm.setPendingIndex(pendingList.size()-1);
           onEvent(35,newest);
           FriendsForm.messageDetailForm.showMessage(this,newest,36);
           BaseCanvas.app.getDisplay().setCurrent(FriendsForm.messageDetailForm);
        }
      }
    else
    if(eventType==19)
    {
    	 // The geo-tag reply starts with the total count and the page size, then one record per
    	 // tag. geoTags is replaced and the bookmarks form shown.
    	 String result=(String)payload;
         TextTokenizer tokens=new TextTokenizer(result,";");
         String count=tokens.nextToken();
         String step=tokens.nextToken();
         geoTags.removeAllElements();
         while(tokens.hasMoreElements())
	 {
	     String record=tokens.nextToken();
	     geoTags.addElement(new  Message(record,false));
	 }
	 BookmarksForm.setPageSize(Integer.valueOf(step).intValue());
	 BookmarksForm.setTotalCount(Integer.valueOf(count).intValue());
	 bookmarksForm.setItems(geoTags);
         BaseCanvas.app.getDisplay().setCurrent(bookmarksForm);
		    bookmarksForm.refresh(); 
    }
   else
    if(eventType==15)
	 {	
    	   // Only one consumer gets the address: a pending SOS sends the SMS; otherwise an open
    	   // bookmark editor, or else a visible map through event 54.
    	   String address=(String)payload;
	   System.out.println("Adresok  = "+address);
	   if(sosSmsPending)
           {
              sendSmsToFriends(address);
	      sosSmsPending=false;
           }
   	   else if(bookmarkEditForm!=null&&bookmarkEditForm.isShown())
   	   {
   	   	bookmarkEditForm.showMessage(address);
   	   }
   	   else
   	   if(gisForm!=null&&gisForm.isShown())
   	   {
   	   	 gisForm.onEvent(54,address);
   	   }
	}
   else
   if(eventType==16)
   {	
    	   // The reply is "lat:lng", split at the first colon: "52.52:13.40" gives latitude 52.52
    	   // and longitude 13.40. A reply without a colon throws, and the exception is only
    	   // printed.
    	   String slocation=(String)payload;
           if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("ADDR2LOC()->"+slocation);
	   try
	   {
			String lat=slocation.substring(0,slocation.indexOf(":"));
			String lng=slocation.substring(slocation.indexOf(":")+1);
			if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("lat()->"+lat);
			if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("lng()->"+lng);
			GeoFix fix=new GeoFix(Double.parseDouble(lat),Double.parseDouble(lng),0.0F);
		   fix.setSource(lastAddressQuery);
		   // With useLastLocation, the found point becomes my location, keeps the previous
		   // location's source text, and the map centres on self. Otherwise the point is shown as
		   // a bookmark labelled with the query.
		   if(useLastLocation)
		   {
			   fix.setSource(BaseCanvas.app.getLocation().getSource()); 
			   setCurrentLocation(fix);
			   showMyPositionOnMap();
		   }
		   else
		   {
			   this.showFixOnMap(fix);
		   }
	   }
	   catch(Exception ex){ex.printStackTrace();}
   }
   else	  
   if(eventType==17)
   {	
     // The first token is the server id, assigned to the parked copy. The alert owner becomes the
     // camera, groups or group-select form when one of them is shown; otherwise currentForm stays
     // as it was.
     Message mess= (Message)ServiceRequest.payload;
     String result=(String)payload;
     TextTokenizer tokens=new TextTokenizer(result,";");
     mess.setServerId(Long.parseLong(tokens.nextToken()));
     tokens.nextToken(); 
     if(cameraForm!=null&&cameraForm.isShown())
     {currentForm=cameraForm;}
     else
     if(groupsForm!=null&&groupsForm.isShown())
     {currentForm=groupsForm;}
     else
     if(groupSelectForm!=null&&groupSelectForm.isShown())
     {currentForm=groupSelectForm;}
     if(mess.getRecipients()!=null&&!mess.getRecipients().startsWith("NaN"))     
     {		
	BaseCanvas.app.getDisplay().setCurrent(new   MessageAlert(currentForm,BaseCanvas.lang.getMessage(26),BaseCanvas.lang.getMessage(186),BaseCanvas.app.loadImage("al_ok.png")));
     }
     else
     {			
	// A message without recipients is a geo-tag. It is marked selected, given the location icon
	// and added at the front of geoTags, and then the map's places are redrawn.
	mess.setSelected(true);
	mess.setIcon(Message.TYPE_LOCATION); 
	geoTags.insertElementAt(new Message(mess),0);
	bookmarksForm.setItems(geoTags);
        bookmarksForm.refresh();
	gisForm.showPlaces();
        BaseCanvas.app.getDisplay().setCurrent(new   MessageAlert(currentForm,BaseCanvas.lang.getMessage(26),BaseCanvas.lang.getMessage(187),BaseCanvas.app.loadImage("al_ok.png")));
     }
   }  
   else
   if(eventType==23)
   {
	  // Every friend with the parked contact's id gets share state 1; result 24 below sets 0 the
	  // same way.
	  Contact p1=(Contact)ServiceRequest.payload;
		for(int i=0;i<friends.size();i++)
		{
			if(((Contact)friends.elementAt(i)).getId()==p1.getId())
			{
				((Contact)friends.elementAt(i)).setShareState(1);
			}
		}
		groupsForm.setItems(friends);
		BaseCanvas.app.getDisplay().setCurrent(groupsForm);
		groupsForm.refresh();
   }
   else
   if(eventType==24)
   {
	  Contact p=(Contact)ServiceRequest.payload;
		for(int i=0;i<friends.size();i++)
		{
			if(((Contact)friends.elementAt(i)).getId()==p.getId())
			{
				((Contact)friends.elementAt(i)).setShareState(0);
			}
		}
		groupsForm.setItems(friends);
		BaseCanvas.app.getDisplay().setCurrent(groupsForm);
		groupsForm.refresh();		      				
	}
   else
   if(eventType==9)
   {
	// Removes the friend with the parked contact's id from friends.
	Contact c=(Contact)ServiceRequest.payload;
	for(int i=0;i<friends.size();i++)
	{
		if(((Contact)friends.elementAt(i)).getId()==c.getId())
		{
			friends.removeElementAt(i);
		}
	}		 
	groupsForm.setItems(friends);
	BaseCanvas.app.getDisplay().setCurrent(groupsForm);
	groupsForm.updateButtons();
	groupsForm.refresh();
   }
   else
   if(eventType==12)
   {
	  // Removes every tracking event whose id matches the deleted one.
	  TrackingEvent event=(TrackingEvent)ServiceRequest.payload;
	  for(int i=0;i<trackingEvents.size();i++)
	  {
	    if(((TrackingEvent)trackingEvents.elementAt(i)).getId()==event.getId())
	    {
		trackingEvents.removeElementAt(i);
	    }
	}
    } 
    else   
    if(eventType==11)
    {
	       // An id of 0 or more updates the name and hours of the matching entries. A negative id
	       // marks a new event, which takes the reply as its id and is appended as a copy.
	       String groupResult=(String)payload;
               TrackingEvent event=(TrackingEvent)ServiceRequest.payload;
	       if(event.getId()>-1L)
	       {
		 for(int i=0;i<trackingEvents.size();i++)
		 {
		    if(((TrackingEvent)trackingEvents.elementAt(i)).getId()==event.getId())
		    {
			((TrackingEvent)trackingEvents.elementAt(i)).setName(event.getName());
			((TrackingEvent)trackingEvents.elementAt(i)).setStartHour(event.getStartHour());
			((TrackingEvent)trackingEvents.elementAt(i)).setEndHour(event.getEndHour());
		    }
		 }
	       }
	       else
	       {
		event.setId(Long.parseLong(groupResult));
		trackingEvents.addElement(new TrackingEvent(event));  
	       }
  	}
  	else 
    if(eventType==8)
    {
		// The reply gives the friend id, group state and a time, with "NaN" meaning -1. A known id
		// only takes the name from the parked contact; a new one is added as a copy with these
		// values. groupEditForm is dropped afterwards.
		String s=(String)payload;
                TextTokenizer tokens=new  TextTokenizer(s,";");
                long friendId=Long.parseLong(tokens.nextToken()); 
		byte groupSendState=Byte.parseByte(tokens.nextToken());
		String friendTime=tokens.nextToken();
		if(friendTime.startsWith("NaN"))
		{
		   friendTime="-1"; 
		}
                Contact src=new  Contact((Contact)ServiceRequest.payload,false);
		if(hasFriendId(friendId))
		{
			findFriend(friendId).setName(src.getName());
		}
		else
		{
	    	   src.setId(friendId); 
		   src.setGroupState(groupSendState);
		   src.setSince(Long.parseLong(friendTime));
		   friends.addElement(src);
		}
		groupsForm.setItems(friends);
		BaseCanvas.app.getDisplay().setCurrent(groupsForm);
		groupsForm.updateButtons();
		groupsForm.refresh();
		groupEditForm=null;
   } 
   else
   if(eventType==4)
   {
              // The session token returned for request 4; reports carry it until a stop request
              // clears it.
              sessionToken=(String)payload;
   }
   else
   if(eventType==5)
   {						
						// A first token starting with "0" leads to the found-user path: id, phone,
						// encoded name, group state and an encoded fix follow. That user joins the
						// map selection if absent, and the map centres on them. Any other first
						// token shows message 75.
						String s=(String)payload;
						TextTokenizer tokens=new  TextTokenizer(s,";");
                        			       	String hasPhone=tokens.nextToken();
						if(hasPhone.startsWith("0"))
					     	{
							long friendId=Long.parseLong(tokens.nextToken());
							String friendPhone=tokens.nextToken();
							String friendName=tokens.nextToken();
							byte groupSendState=Byte.parseByte(tokens.nextToken());
							GeoFix fix=new GeoFix(StringCodec.decode(tokens.nextToken())); 
							Contact p=new Contact();
							p.setName(StringCodec.decode(friendName));
							p.setGroupState(groupSendState);
							p.setId(friendId);
							p.setPhone(friendPhone);
							p.setLocation(fix);
							p.setTracked(true);
						        p.setVisibleOnMap(true);
					  		p.setLastSeen(PhoneUtils.formatTime(fix.getTime()));
                                                        int fi=0;
                                                        if((fi=indexOfSelectedFriend(friendId))<0)
                                                        {
						           selectedFriends.addElement(p); 
                                                           fi=selectedFriends.size()-1;
                                                        }
							mapSelector.setItemIndex(fi);		
							gisForm.setParentForm(this);	
							BaseCanvas.app.getDisplay().setCurrent(gisForm);
                                        		gisForm.onEvent(13,fix.getPoint());
                                        		gisForm.setStatus(SelectableMenu.statusPanel);	
							groupEditForm=null;  					
					     	} 
					     	else	
					     	{	
							MessageAlert al=new  MessageAlert(this,BaseCanvas.lang.getMessage(76),BaseCanvas.lang.getMessage(75),BaseCanvas.app.loadImage("where.png"));  
							BaseCanvas.app.getDisplay().setCurrent(al);
					     	}
   }     
   hideBusy();
   if(gisForm!=null&&gisForm.isShown())
   {gisForm.refresh();}
  } 	
    
/**
 * Reloads the inbox with the same parameters as menu action 20.
 */
private void reloadInbox()
//
// reload inbox
//
{
		reloadMessages("NaN","-30");
}


   /**
    * Receives a failed request; errorId is the request type. Ids without a branch, including 3 and
    * 4, only hide busy and refresh a visible map.
    */
   public final void dispatch(byte errorId,byte errorCode,String errorText)
{
     if(errorId==19)
     {
	 // A failed geo-tag load still shows the bookmarks form with the list as it was.
	 bookmarksForm.setItems(geoTags);
         BaseCanvas.app.getDisplay().setCurrent(bookmarksForm);
	 bookmarksForm.refresh();
     }
     else
     if(errorId==15)
     {
	   // A failed address lookup still sends a pending SOS SMS, with "NaN" in place of the
	   // address. It then tells the bookmark editor, or else a visible map, with "err".
	   if(sosSmsPending)
           {
              sendSmsToFriends("NaN");
	      sosSmsPending=false;
           }
   	   if(bookmarkEditForm!=null)
   	   {
   		bookmarkEditForm.showMessage("err");
   	   }
   	   else
   	   if(gisForm!=null&&gisForm.isShown())
   	   {
   	   	gisForm.onEvent(54,"err");
   	   }
      }
      else
      if(errorId==16)
      {
	   // A failed address search shows messages 162 and 219.
	   MessageAlert al=new  MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(162)+" "+BaseCanvas.lang.getMessage(219));
           BaseCanvas.app.getDisplay().setCurrent(al);
      }
      else
      if(errorId==8)
      {
			// With error code 2, errorText carries the phone, possibly with a "p" prefix, which is
			// stripped. The user is then asked whether to send the invitation SMS (event 49).
			if(errorCode==2)
			{
					targetPhone=errorText;
					if(targetPhone.startsWith("p")){targetPhone=targetPhone.substring(1);}
                                        ChoiceAlert alert=new ChoiceAlert(this,BaseCanvas.lang.getMessage(0),targetPhone+" - "+BaseCanvas.lang.getMessage(132)+"\n"+BaseCanvas.lang.getMessage(217),BaseCanvas.app.loadImage("al_quest.png"),49);  
					BaseCanvas.app.getDisplay().setCurrent(alert);
			}
                   	else
                   	{
						MessageAlert al=new  MessageAlert(currentForm,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(142));  
						BaseCanvas.app.getDisplay().setCurrent(al);
		   		}
     }
     else 
     if(errorId==10)
      {
      	// Error code -1 stops status reports. The next due pass in updateLocationReport then sends
      	// the start-up request, which turns them back on.
      	if(errorCode==-1)
                {
	  		statusUpdatesEnabled=false;
                	MessageAlert al=new  MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(218));
                	BaseCanvas.app.getDisplay().setCurrent(al);
                 }
      }
      else
      if(errorId!=3&&errorId!=4)
      {
	if(errorId==5)
	{
		// A failed phone lookup: code 2 offers the invitation SMS like error 8 does, but over
		// currentForm. Code -10 shows message 215, and any other code shows message 142.
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("processServiceError(event)->"+errorId);
	        if(errorCode==2)
		{
			targetPhone=errorText;
			if(targetPhone.startsWith("p")){targetPhone=targetPhone.substring(1);}
			ChoiceAlert alert=new  ChoiceAlert(currentForm,BaseCanvas.lang.getMessage(0),targetPhone+" - "+BaseCanvas.lang.getMessage(132)+"\n"+BaseCanvas.lang.getMessage(217),BaseCanvas.app.loadImage("al_quest.png"),49);
			BaseCanvas.app.getDisplay().setCurrent(alert);
		}
	  else
	  if(errorCode==-10)
	  {
	     MessageAlert al=new  MessageAlert(currentForm,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(215));
             BaseCanvas.app.getDisplay().setCurrent(al);
	  }
	  else
	  {
                 MessageAlert al=new  MessageAlert(currentForm,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(142));
                 BaseCanvas.app.getDisplay().setCurrent(al);
	  }
	}
        else
        if(errorId==17)
        {
	   MessageAlert al=new  MessageAlert(currentForm,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(184));
           BaseCanvas.app.getDisplay().setCurrent(al);
        }
      }
      hideBusy();
      if(gisForm!=null&&gisForm.isShown())
      {gisForm.refresh();}
   }  
  
   /**
    * Location callback from the open service. A valid fix sets GPS state 1 and becomes my
    * location. When the panel has no fix yet, the status text is cleared and a sound and vibration
    * play, at most every two minutes. An invalid fix means waiting (state 0) when a provider is
    * given, and off (-1) when it is null.
    */
   public final void  onLocationChanged(LocationService provider,GeoFix geoLocation)
    {
     if(geoLocation!=null&&geoLocation.isValid())
     {
	 if(SelectableMenu.statusPanel.getFixCount()<1)
  	 {
		 BaseCanvas.clearStatusMessage();
		 if(lastAlertTime<System.currentTimeMillis()-120000L)
		 {
		 	lastAlertTime=System.currentTimeMillis();
		 	try 
		 	{	
		 		AlertType.INFO.playSound(BaseCanvas.app.getDisplay());	 
		 		BaseCanvas.app.getDisplay().vibrate(1000);
		 	} 
		 	catch(Exception ex)
		 	{
		 		ex.printStackTrace();
		 	}
		 }
  	 }
	 SelectableMenu.statusPanel.setGpsState((byte)1);
         BaseCanvas.app.getSelf().getStatus().setGpsMode((byte)1);
         // Each valid fix gets mode 0, and the report form, when one exists, receives it too.
         geoLocation.setMode((byte)0);
         gisForm.setStatus(SelectableMenu.statusPanel);
	 BaseCanvas.app.getLocation().distanceTo(geoLocation);
	 setCurrentLocation(geoLocation);
	 if(reportForm!=null)
	 reportForm.onLocationChanged(geoLocation);
     }
     else
     if(provider!=null)   
     {
       SelectableMenu.statusPanel.setGpsState((byte)0);
       BaseCanvas.app.getSelf().getStatus().setGpsMode((byte)0);
     }
     else
     {
        SelectableMenu.statusPanel.setGpsState((byte)-1);
        BaseCanvas.app.getSelf().getStatus().setGpsMode((byte)-1);
     }	   
  }
    
  /**
   * States above 1 are treated as waiting for a fix: GPS mode 0 and the searching text. Lower
   * states clear the text. The raw state also goes to the report form as its satellite count.
   */
  public final void onProviderStateChanged(LocationService provider,int state)
    {
	 if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("GPS.providerStateChanged()->"+state);
     if(state>1)
	{
         SelectableMenu.statusPanel.setGpsState((byte)0);
         BaseCanvas.app.getSelf().getStatus().setGpsMode((byte)0);
         if(BaseCanvas.app.getSelf().getStatus().getGpsMode()>-1)
         {
	         BaseCanvas.showStatusMessage(BaseCanvas.lang.getMessage(141)+"...");
         }
	}
	else
	{
		BaseCanvas.clearStatusMessage();
                this.repaint();
	}
	if(this.reportForm!=null)
	{
		this.reportForm.onSatelliteCountChanged(state);
	}
    }
   
   /**
    * Reopens the built-in receiver after a timeout, only when gpsSupported is set. It uses the
    * setup thread that shows no alerts, so failures stay silent.
    */
   private void  scanForGps()
//
// reconnect the built-in gps
//
   {
   if(this.gpsSupported)
   {
	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("MainMenu.scanForGPS()->"); 
        gpsCriteria.setInternal(true);
        gpsCriteria.setAddress(null);
        locator.setStart(gpsCriteria);
        try
        {
            LocationService locService=LocationService.open(gpsCriteria);
            if(locService!=null)
            {
			        locator.setService(locService);
		                startGpsSetupSimple(this);
            }
        }
        catch(Exception ex)
        {ex.printStackTrace();} 				
   }
   }

    /**
     * Picks the source of positions: the built-in API when gpsSupported, otherwise a Bluetooth
     * receiver if the platform has Bluetooth, otherwise event 4 with message 185. A built-in
     * service that cannot be opened shows message 66.
     */
    private void startLocationService()
//
// make sure users can open gps 
//
    {
	  BaseCanvas.showStatusMessage(BaseCanvas.lang.getMessage(141)+"...");
	  if(this.gpsSupported)
	  {
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("MainMenu.supportsLocationAPI()->"); 
                gpsCriteria.setInternal(true);
                gpsCriteria.setAddress(null);
                locator.setStart(gpsCriteria);
                try
                {
                    LocationService locService=LocationService.open(gpsCriteria);
                    if(locService!=null)
                    {
			        locator.setService(locService);
                                startGpsSetup(this,this);
		            }
                    else
                    {
                        MessageAlert al=new  MessageAlert(this,MessageAlert.TYPE_INFO,BaseCanvas.lang.getMessage(66));
                        BaseCanvas.app.getDisplay().setCurrent(al);
                    }
                }
                catch(Exception ex)
                {ex.printStackTrace();} 				
          }
          else
          if(LocationService.isBluetoothAvailable())
          {
		if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("MainMenu.supportsBluetoothAPI()->"); 
   		gpsCriteria.setInternal(false); 
	        scanning=true;
                   try
                   {
                    // A stored device (gpsDeviceName longer than one
                    // character) is reconnected with gpsDeviceAddress as address and gpsDeviceName
                    // as name. Otherwise devices are scanned and the user picks one in
                    // LocationForm. Event 38 and the scan timeout clear both fields to force a new
                    // scan.
                    if(gpsDeviceName.trim().length()>1)
                    {
			gpsCriteria.setAddress(gpsDeviceAddress);
		        gpsCriteria.setName(gpsDeviceName);
		        locator.setStart(gpsCriteria);
	                startGpsSetup(this,this);
                     }  
                     else
                     {
			BaseCanvas.busyIndicator.setBusy(true);	
			MessageAlert alert=new  MessageAlert(this,BaseCanvas.lang.getMessage(83),BaseCanvas.lang.getMessage(86),BaseCanvas.app.loadImage("al_info.png"));
			BaseCanvas.app.getDisplay().setCurrent(alert);          
	                locator.setStart(gpsCriteria);
		        scanBluetoothGps(this);
   	             }
                }
                catch(Exception ex)
                {
                	this.onEvent(4,ex.getMessage());  
                }
          }
          else
          {	
			this.onEvent(4,BaseCanvas.lang.getMessage(185));
	  }
	}
	
	/**
	 * Opens the location service on a new thread and registers the listener for updates. A null
	 * service shows an alert with the receiver address. An exception shows an alert for the
	 * built-in receiver but falls back to a Bluetooth scan for an external one.
	 */
	private void startGpsSetup(final FormContainer owner,final MainMenu gpsListener)
//
// start gps listener 
//
	{	
              BaseCanvas.showStatusMessage(BaseCanvas.lang.getMessage(141)+"...");
              new java.lang.Thread()
			{
				private final MainMenu listener;
				private final FormContainer form;
				private final MainMenu menu;
			      	{menu=MainMenu.this;
			      	 listener=gpsListener;
			    	 form=owner;
			   	}
				public final void run()	
				{ 
                                try{
				   	// Scanning ends as soon as setup starts, which stops the scan timer in
				   	// checkGpsTimeout.
				   	setScanning(menu,false);
				   	try
				   	{
                                        LocationService locService;
                                        if((locService=LocationService.open(getGpsCriteria()))==null)
                               		{
							MessageAlert al=new  MessageAlert(form,MessageAlert.TYPE_INFO,getLangLocation().getMessage(66)+"(1) "+getGpsCriteria().getAddress());  
                                            		getAppGpsAlert().getDisplay().setCurrent(al);
							return;
                               		}
						       hideBusy();
		                               getLocatorOf(menu).setService(locService);
		                               getLocatorOf(menu).getService().requestUpdates(listener,-1,0,0);
				   	}
				catch(Exception ex)
                        	{	          
					if(getGpsCriteria().isInternal())
					{
						hideBusy();
						MessageAlert al=new  MessageAlert(form,MessageAlert.TYPE_INFO,getLangGpsError().getMessage(66)+"(2) "+ex.getMessage());  
						getAppGpsError().getDisplay().setCurrent(al);
						return;
					}
				   	menu.scanBluetoothGps(form);
				}
				return;
                                }
                                catch(Exception ex)
                                {
                                	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("setUpGPS().Exception->"+ex.getMessage());
                                	ex.printStackTrace();
                                	return;
                                }
				}
			}.start();
   }

/**
 * Like startGpsSetup but with no alerts and no Bluetooth fallback: a null service or an exception
 * just ends the thread.
 */
private void startGpsSetupSimple(final MainMenu gpsListener)
//
// start gps listener 
//
	{	
              BaseCanvas.showStatusMessage(BaseCanvas.lang.getMessage(141)+"...");
              new  java.lang.Thread()
			{
				private final MainMenu listener;
				private final MainMenu menu;
			      	{menu=MainMenu.this;
			      	 listener=gpsListener;
			   	}
				public final void run()	
				{ 
                                try{
				   	setScanning(menu,false);
				   	try
				   	{
                                        LocationService locService;
                                        if((locService=LocationService.open(getGpsCriteria()))!=null)
                                        {
		                               hideBusy();
		                               getLocatorOf(menu).setService(locService);
		                               getLocatorOf(menu).getService().requestUpdates(listener,-1,0,0);
			                }
                                        return;
				   	}
                        	catch(Exception ex){}
                        	return;
                                }
                                catch(Exception ex)
                                {
                                	if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("setUpGPS().Exception->"+ex.getMessage());
                                	ex.printStackTrace();
                                	return;
                                }
				}
			}.start();		
	}

      /**
       * Searches for Bluetooth receivers on its own thread. A null result, a security refusal, an
       * I/O error or any other failure each produce their own alert text over the given form, and
       * an empty result shows message 69. Otherwise a device form lists the found entries and gets
       * this menu's locator for the choice.
       */
      public final void scanBluetoothGps(final FormContainer owner)
//
// scan bluetooth devices
//
         {
             BaseCanvas.showStatusMessage(BaseCanvas.lang.getMessage(150)+"...");
             new  Thread()
             	{
                     private final FormContainer form;
                     private final MainMenu menu;
                     {
                         menu=MainMenu.this;
                         form=owner;
                     }
                     public final void run()
                     {
			 try
			 {
                         if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("scanBlueToothGPS()->");
                      String [][] foundDevices=null;
     		      String error=null;
                        try
                        {
  			                 if((foundDevices=LocationService.scanBluetoothLocations())==null)
                         {
                                   error=getLangScan().getMessage(66)+"(3) ";
                                 }
  			             }
                             catch(SecurityException ex)
                                {
				   error=getLangSecurity().getMessage(67);
                                }
                             catch(IOException ex)
  		             {
				  error=getLangIoError().getMessage(66)+" "+getLangIoDetail().getMessage(68);
   		             }
                              catch(Exception ex)
                              {
				  error=getLangScanFailure().getMessage(33)+". (4)";
                              }
                                if(error!=null)
                                {
		 		    MessageAlert al=new  MessageAlert(form,MessageAlert.TYPE_INFO,error);
                                    getAppScanError().getDisplay().setCurrent(al);
				    return;
                                }			         
                                if(foundDevices.length==0)
                                {
				    String noDevices=getLangEmptyScan().getMessage(69);
				    MessageAlert al=new  MessageAlert(form,MessageAlert.TYPE_INFO,noDevices);
                                    getAppEmptyScan().getDisplay().setCurrent(al);
				    return;
                                }
			        hideBusy();
			        // gpsDeviceForm holds the device list and this menu's locator, which receives the
			        // chosen device.
			        menu.gpsDeviceForm=new   LocationForm(form,getLocatorOf(menu),getLangGisPrompt().getMessage(70));
				menu.gpsDeviceForm.setEntries(foundDevices);
                                                        getAppScanResult().getDisplay().setCurrent(menu.gpsDeviceForm);
			        menu.repaint();
			        return;
			       }
                              catch(Exception ex)
                              {if(AppSettings.debugEnabled)AppSettings.alertForm.appendLog("scanBlueToothGPS().Exception->"+ex.getMessage());ex.printStackTrace();return;}
                             }
                    }.start(); 
          }

   /**
    * Both read the shared status panel; isPaused is true when its right state is 0.
    */
   public static  boolean isTracking()
   {
       return SelectableMenu.statusPanel.isTracking();
   }
	
   public static  boolean isPaused()
   {
       return SelectableMenu.statusPanel.getRightState()==0;
   }

   /**
    * GisMapForm's fire key in mode 0: the given fix becomes my location and is reported on the
    * next pass, as event 19 does.
    */
   public static void sendFix(GeoFix fix)
   {
       setCurrentLocation(fix);
       // updatePending is volatile, so the report thread sends the fix on its next pass.
       instance.updatePending=true;
   }

   /**
    * The same fix object becomes both the app location and the self contact's location.
    */
   public static  void setCurrentLocation(GeoFix fix)
   {
       BaseCanvas.app.setLocation(fix);
       BaseCanvas.app.getSelf().setLocation(fix);
   }

   public static  GeoFix getCurrentLocation()
   {
        return BaseCanvas.app.getLocation();
   }

   /**
    * Records whether the last hideBusy left the indicator on because the map was loading.
    */
   public static boolean busyLeftOn=false;
   public static  void hideBusy()
   {
       // The busy indicator stays on while the map is loading; MapView hides it when the load ends.
       if(!(busyLeftOn=GisMapForm.isLoading()))
       {BaseCanvas.busyIndicator.setBusy(false);}
   }
	
   /**
    * Static accessors used by the anonymous setup and scan threads to reach this menu's state.
    */
   static boolean setScanning(MainMenu m,boolean scanning)
   {
	   m.scanning=scanning;
	   return scanning;
   }
  
   static StartPoint getGpsCriteria()
   {return gpsCriteria;}
  
   static LocationPair getLocatorOf(MainMenu m)
   {return m.locator;}
  
   /**
    * Each language getter returns BaseCanvas.lang and each app getter returns BaseCanvas.app.
    */
   static LanguageResources getLangLocation()
   {return BaseCanvas.lang;}
  
   static AppSettings getAppGpsAlert()
   {return BaseCanvas.app;}
  
   static LanguageResources getLangGpsError()
   {return BaseCanvas.lang;}
  
   static AppSettings getAppGpsError()
   {return BaseCanvas.app;}
  
   static LanguageResources getLangScan()
   {return BaseCanvas.lang;}
    
   static LanguageResources getLangSecurity()
   {return BaseCanvas.lang;}
  
   static LanguageResources getLangIoError()
   {return BaseCanvas.lang;}
  
   static LanguageResources getLangIoDetail()
   {return BaseCanvas.lang;}
  
   static LanguageResources getLangScanFailure()
   {return BaseCanvas.lang;}
  
   static AppSettings getAppScanError()
   {return BaseCanvas.app;}
  
   static LanguageResources getLangEmptyScan()
   {return BaseCanvas.lang;}
  
   static AppSettings getAppEmptyScan()
   {return BaseCanvas.app;}
  
   static LanguageResources getLangGisPrompt()
   {return BaseCanvas.lang;}
  
   static AppSettings getAppScanResult()
   {return BaseCanvas.app;}

}
