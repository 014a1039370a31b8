/*
 * Holds the app's settings as one shared instance from getInstance and stores the storable part as
 * one ';'-separated, StringCodec-encoded record in the "_sp_cdata" record store. saveData writes
 * what serialize builds, and loadData reads the fields back in the same order. After loading, it
 * ties the own Contact to the current location, the device phone number and the owner and visible
 * flags. setBaseUrl derives the gateway URLs from one base, and setAreaCode picks a start position
 * from a fixed table. The class also reaches into the running KidsLocator for its SMS connection
 * and request dispatcher.
 */
package com.sp.app;

import com.sp.app.forms.alerts.LogAlert;
import com.sp.app.sobjects.Contact;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

import lib.com.sp.common.gis.map.MapState;
import lib.com.sp.common.gis.map.ZoomLevels;
import lib.com.sp.common.lang.LanguageResources;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.storage.RecordStorage;
import lib.com.sp.common.utils.PhoneUtils;
import lib.com.sp.common.utils.StringCodec;
import lib.com.sp.common.utils.TextTokenizer;

public final class AppSettings {		
    public boolean dirty =  false;
    /**
     * Passed as the last argument to every GeoFix built here; it is stored as its own encoded
     * field, and loadData can replace it.
     */
    public static String defaultAddress = " ";
    public static LogAlert alertForm = null;
    private static AppSettings instance = null;

    public static int maxPlaces = 100;
    public static int maxFriends = 100;
    /**
     * Gates the console traces in saveData and loadData; KidsLocator sets it to false at start-up.
     */
    public static boolean debugEnabled = true;
    public static int bytesReceived = 0;
    public static int bytesSent = 0;
    protected byte version = 0;
    protected String appName = null;
    protected MIDlet midlet = null;
    protected Display display = null;

    /**
     * Kept so that resetState can rebuild fmServerUrl and gisBrokerUrl from it; it is not itself
     * stored.
     */
    private String baseUrl = null;
    protected String registerUrl = null;
    protected String fmServerUrl = null;
    protected String gisBrokerUrl = null;
    protected String servicesUrl = null;
    /**
     * KidsLocator overrides this from the descriptor. It is not stored, so every start takes the
     * descriptor value.
     */
    protected String smsPort = "50000";
    protected boolean registered = false;
    protected boolean autoStart = false;
    protected boolean locked = false;
    protected String appVersion = "";
    protected String language = "en";
    protected String platform = "nokia";
    /**
     * The string "NaN" marks an unset value for these three fields; each is stored as a plain
     * token.
     */
    protected String findMeFriends = "NaN";
    protected String longitude = "NaN";
    protected String sosFriends = "NaN";

    protected Contact self = new Contact();
    protected String gpsDeviceName = ".";
    protected String gpsDeviceAddress = ".";     
    protected byte mapZoom = ZoomLevels.DEFAULT;
    protected byte mapIconSet = 0;
    protected byte theme = 2;        
    /**
     * -1 means no area code has been chosen yet; KidsLocator applies the descriptor's area code
     * only while this is still -1 after loadData.
     */
    protected int areaCode = -1;
    protected String pictureFolder = "/"; 

    /**
     * The start position until setAreaCode or storage replaces it; resetState restores these same
     * values.
     */
    protected GeoFix location = new GeoFix(56.9465378, 24.1048495, 0.0f, AppSettings.defaultAddress);		
    protected LanguageResources locale = null;

    /**
     * Appends a fixed path to the base for each URL. For example, base "B" gives registerUrl
     * "B/reg-gateway/gateway". A null base yields URLs that begin with "null".
     */
    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        this.registerUrl = baseUrl + "/reg-gateway/gateway";
        this.fmServerUrl = baseUrl + "/fm-server/gateway"; 
        this.gisBrokerUrl = baseUrl+"/gis-broker/gis-broker";
        this.servicesUrl = baseUrl+"/new-services/gateway";
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Restores the persisted defaults but leaves areaCode, language, autoStart, appVersion, smsPort,
     * registerUrl and servicesUrl as they are. Location goes back to the 371 coordinates whatever
     * the area code is.
     */
    public final void resetState() {
        this.registered = false;
        this.version= 0; 
        this.mapZoom = ZoomLevels.DEFAULT;
        this.mapIconSet = 0;  
        this.locked = false;
        this.gpsDeviceName = ".";
        this.gpsDeviceAddress = ".";  
        // Rebuilt from baseUrl as setBaseUrl does, so URLs loaded from storage or set directly are
        // dropped.
        this.fmServerUrl = baseUrl + "/fm-server/gateway";
        this.gisBrokerUrl = baseUrl+"/gis-broker/gis-broker";        
        this.location = new GeoFix(56.9465378, 24.1048495, 0.0f, AppSettings.defaultAddress);
        this.theme = 2;
        this.pictureFolder = "/";
        this.findMeFriends = "NaN";
        this.longitude = "NaN";
        this.sosFriends = "NaN"; 
        // A new Contact object, so the phone, owner and visible settings that loadData applied to
        // the old one are not carried over.
        this.self = new Contact();    		
    }

    public final void setSosFriends(String sosFriends) {
        this.sosFriends = sosFriends;
    }

    public final String getSosFriends() {
        return this.sosFriends;
    }

    public final String getFindMeFriends() {
        return this.findMeFriends;
    }

    public final void setFindMeFriends(String findMeFriends) {
        this.findMeFriends = findMeFriends;
    }

    /**
     * Flags are written as '1' or '0'; parseFlag reads any nonzero integer back as true.
     */
    private static char boolToChar(boolean flag) {
        return (flag ? '1' : '0');
    }

    /**
     * Fills the existing own contact in place from a serialized string, as loadData does with the
     * stored contact token.
     */
    public final void setContacts(String serialized) {
        this.self.deserialize(serialized);
    }

    public final Contact getSelf() {
        return this.self;
    }

    public final String getPictureFolder() {
        return this.pictureFolder;
    }

    public final void setPictureFolder(String pictureFolder) {
        this.pictureFolder = pictureFolder;
    }

    public final byte getTheme() {
        return this.theme;
    }

    public final void setTheme(byte theme) {
        this.theme = theme;
    }

    public final GeoFix getLocation() {
        return this.location;
    }

    /**
     * The new fix takes over the previous fix's source, or "NaN" when there was no previous fix.
     * position is stored by reference and must not be null, since setSource is called on it.
     */
    public final void setLocation(GeoFix position) {
        String source = "NaN";

        if (this.location != null)
            source = this.location.getSource();

        this.location = position;
        this.location.setSource(source);
    }

    /**
     * Private, so getInstance is the only way to build one. It binds to the Display of the given
     * MIDlet.
     */
    private AppSettings(MIDlet midlet, int proxyAdapterId) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.self = new Contact();
    }

    public final int getAreaCode() {
        return this.areaCode;
    }

    /**
     * Always replaces the location, so any stored or current position is lost. Codes 972, 370, 359
     * and 371 each have their own fix; any other code, including -1, gets the last fix.
     */
    public final void setAreaCode(int areaCode) {
        this.areaCode = areaCode;

        if (this.areaCode == 972){
            this.location = new GeoFix(31.7857, 35.2007, 0.0f, AppSettings.defaultAddress);
        }else if (this.areaCode == 370){
            this.location = new GeoFix(54.6869175,25.2849181, 0.0f, AppSettings.defaultAddress);
        }else if (this.areaCode == 359){
            this.location = new GeoFix(42.6985429,23.3172470 , 0.0f, AppSettings.defaultAddress);
        }
        else if (this.areaCode == 371){
            this.location = new GeoFix(56.9465378, 24.1048495, 0.0f, AppSettings.defaultAddress);
        }
        else
            this.location = new GeoFix(48.56024979174329, 7.7783203125, 0.0f, AppSettings.defaultAddress);
    }

    /**
     * Held in memory only until saveData writes the record.
     */
    public final void setMapView(byte mapZoom, byte mapIconSet) {
        this.mapZoom = mapZoom;
        this.mapIconSet = mapIconSet;
    }

    public final String getGpsDeviceName() {
        return this.gpsDeviceName;
    }

    public final void setGpsDeviceName(String gpsDeviceName) {
        this.gpsDeviceName = gpsDeviceName;
    }

    public final String getGpsDeviceAddress() {
        return this.gpsDeviceAddress;
    }

    public final void setGpsDeviceAddress(String gpsDeviceAddress) {
        this.gpsDeviceAddress = gpsDeviceAddress;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final String getRegisterUrl() {
        return this.registerUrl;
    }

    public final String getServicesUrl() {
        return this.servicesUrl;
    }

    public final void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public final LanguageResources getLocale() {
        return this.locale;
    }

    /**
     * locale must not be null, because its code is read at once. KidsLocator calls this from its
     * resource thread after loadData, so the device locale's code replaces any stored language.
     */
    public final void setLocale(LanguageResources locale) {
        this.locale = locale;
        this.language = locale.getLanguageCode(); // the language My details preselects
    }

    public final byte getMapZoom() {
        return this.mapZoom;
    }

    public final byte getMapIconSet() {
        return this.mapIconSet;
    }


    public final String getPlatform() {
        return this.platform;
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }
    public final boolean isRegistered() {
        return this.registered;
    }

    public final boolean isAutoStart() {
        return this.autoStart;
    }

    public final void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public final void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public final String getSmsPort() {
        return this.smsPort;
    }

    public final void setSmsPort(String smsPort) {
        this.smsPort = smsPort;
    }

    public final void setFmServerUrl(String url) {
        this.fmServerUrl = url;
    }

    public final String getFmServerUrl() {
        return this.fmServerUrl;
    }

    public final String getGisBrokerUrl() {
        return this.gisBrokerUrl;
    }

    public final void setGisBrokerUrl(String url) {
        this.gisBrokerUrl = url;
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * The arguments only matter on the first call; later calls return the first instance and
     * ignore them.
     */
    public static AppSettings getInstance(MIDlet midlet, int proxyAdapterId) {
        if (AppSettings.instance == null){
            AppSettings.instance = new AppSettings(midlet, proxyAdapterId);}
        return AppSettings.instance;
    }

    /**
     * Field order is the storage format. loadData requires the first twelve fields and treats the
     * rest as optional, so new fields must go at the end. Tokens are split on ';', so a device name,
     * URL or contact string containing ';' would shift every later field.
     */
    private String serialize() {
        // For example, the record starts "1;0;" followed by the zoom, then "0;0;.;.;" for the
        // default icon set, lock flag and device fields, and so on up to the language.
        StringBuffer result = new StringBuffer();
        result.append(boolToChar(this.registered));
        result.append(";");
        result.append(this.version);
        result.append(";");
        result.append(this.mapZoom); 
        result.append(";");
        result.append(this.mapIconSet);
        result.append(";");
        result.append(boolToChar(this.locked));
        result.append(";");
        result.append(this.gpsDeviceName);
        result.append(";");
        result.append(this.gpsDeviceAddress);
        result.append(";");
        result.append(this.fmServerUrl);
        result.append(";");
        result.append(this.gisBrokerUrl);
        result.append(";"); 
        // Writes "NaN" for a missing location, which loadData turns back into null.
        result.append(this.location != null ? this.location.serialize(): "NaN");
        result.append(";"); 
        result.append(this.theme);
        result.append(";");
        result.append(this.self.serialize());
        result.append(";");
        result.append(this.findMeFriends);
        result.append(";");
        result.append(this.areaCode);
        result.append(";");
        result.append(this.pictureFolder);
        result.append(";");
        result.append(this.longitude);
        result.append(";");
        result.append(this.sosFriends);
        result.append(";");
        // Encoded on its own before the whole line is encoded, so loadData decodes this token a
        // second time.
        result.append(StringCodec.encode(AppSettings.defaultAddress));
        result.append(";");
        result.append(this.language);

        // The whole line is encoded once more; loadData decodes it before splitting on ';'.
        return StringCodec.encode(result.toString());
    }

    /**
     * A non-numeric token throws NumberFormatException, which ends the parse inside loadData's
     * catch.
     */
    private static boolean parseFlag(String token) {
        return Integer.parseInt(token) != 0;
    }

    /**
     * Keeps the settings in record 1. When open() succeeds, that record is overwritten; otherwise
     * the store is created and the record is added. With debug on, serialize also runs once more
     * for the trace.
     */
    public final void saveData() {
        if (AppSettings.debugEnabled) {
            System.out.println("Application.saveData()->" + StringCodec.decode(this.serialize()));
        }

        RecordStorage db = new RecordStorage("_sp_cdata");
        try {
            if (db.open()) {
                db.setRecord(1, this.serialize().getBytes());        
                db.close();
            } else if (db.create()) {
                db.addRecord(this.serialize().getBytes());        
                db.close();
            }						
        } catch (Exception e) {
            if (AppSettings.debugEnabled) {
                System.out.println("Application.Save Error=" + e);
            }
            try { db.close(); } catch (Exception ex) {}
        }		
    }

    /**
     * Fields are assigned as they are read, so a parse error partway through keeps the earlier
     * fields and leaves the later ones as they were. The own-contact setup after the catch runs in
     * every case, even when the store cannot be opened.
     */
    public final void loadData() {
        RecordStorage db = new RecordStorage("_sp_cdata");
        try {
            if (db.open()) {           
                // The bytes are turned into a String with the platform's default encoding.
                String rawSettings = new String(db.getRecord(1)); 

                if (AppSettings.debugEnabled) {
                    System.out.println("Application.Load()->" + rawSettings);
                }

                if (AppSettings.debugEnabled) {
                    System.out.println("Application.Load()->" + StringCodec.decode(rawSettings));
                }

                TextTokenizer tokenizer = new TextTokenizer(StringCodec.decode(rawSettings), ';');  
                this.registered = AppSettings.parseFlag(tokenizer.nextToken());
                this.version = Byte.parseByte(tokenizer.nextToken());
                this.mapZoom = Byte.parseByte(tokenizer.nextToken());
                this.mapIconSet = Byte.parseByte(tokenizer.nextToken());
                this.locked = AppSettings.parseFlag(tokenizer.nextToken());

                this.gpsDeviceName = tokenizer.nextToken();
                this.gpsDeviceAddress = tokenizer.nextToken();
                this.fmServerUrl = tokenizer.nextToken();
                this.gisBrokerUrl = tokenizer.nextToken();

                String serializedLocation = null; 

                // Any token that starts with "NaN" clears the location, so getLocation may return
                // null afterwards.
                if ((serializedLocation = tokenizer.nextToken()).startsWith("NaN")) {
                    this.location = null;
                } else {
                    this.location = new GeoFix(serializedLocation);
                }

                this.theme = Byte.parseByte(tokenizer.nextToken());
                // Deserializes into the existing contact rather than replacing it.
                this.self.deserialize(tokenizer.nextToken());

                // Optional trailing fields
                if (tokenizer.hasMoreTokens())
                    this.findMeFriends = tokenizer.nextToken();
                // A stored area code other than -1 makes KidsLocator skip its descriptor default.
                if (tokenizer.hasMoreTokens())
                    this.areaCode =  Integer.parseInt(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    this.pictureFolder = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens())
                    this.longitude = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens())
                    this.sosFriends = tokenizer.nextToken();
                // Decoded a second time, matching the extra encode in serialize.
                if (tokenizer.hasMoreTokens())
                    AppSettings.defaultAddress = StringCodec.decode(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    this.language = tokenizer.nextToken();  


                db.close();
            } else {
                System.out.println("db.open() not Opened");
            }
        } catch (Exception e) {
            System.out.println("Application.Load Error=" + e);
            try { db.close(); } catch (Exception ex) {}
        }

        // Ties the own contact to the current location, which may be null, and to the device phone
        // number, and marks it as owner and visible.
        this.self.setLocation(this.getLocation());
        this.self.setPhone(PhoneUtils.getPhoneNumber());
        this.self.setOwner(true);
        this.self.setVisible(true);
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getAppName() {
        return this.appName;
    }

    /**
     * The name is resolved from the JAR root by prefixing '/'. If the image cannot be created, the
     * name and error are traced and null is returned.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("getImage(name)->" + name);
            System.out.println("getImage().Exception->" + e);
        }

        return null;
    }  

    /**
     * Returns the same object as getSelf.
     */
    public final Contact getContactList() { return this.self; }

    /**
     * The theme index is the byte given to GuiBuilder.create at start-up; it is stored at once.
     */
    public final void saveTheme(byte theme) {
        // saveData rewrites the whole record, not only the theme.
        setTheme(theme);
        saveData();
    }

    /**
     * Loads the user record of a request 1 reply into the own contact and stores it.
     */
    public final void saveUserInfo(String record) {
        this.self.load(record);
        saveData();
    }

    /**
     * True when the user record the server sent has a name, i.e. a profile exists.
     */
    public final boolean hasAccount() {
        // "NaN" is the marker used for unset strings in these settings.
        return !this.self.getName().startsWith("NaN");
    }

    /**
     * Closes the SMS listener and stops the request thread, as KidsLocator.exitApp does; the
     * caller saves and ends the MIDlet.
     */
    public final void closeAll() {
        // The cast requires the MIDlet to be a KidsLocator; any other MIDlet throws
        // ClassCastException here.
        KidsLocator locator = (KidsLocator) this.midlet;
        try {
            // Close errors are ignored so that the dispatcher shutdown still runs.
            if (locator.smsConnection != null) locator.smsConnection.close();
        } catch (Exception e) {
        }
        // Cleared so that getSmsConnection returns null afterwards.
        locator.smsConnection = null;
        // services must already exist; KidsLocator creates it at the end of its constructor.
        locator.services.shutdown();
    }

    /**
     * Has the same cast requirement as closeAll. Returns null if the connection failed to open or
     * after closeAll.
     */
    public final MessageConnection getSmsConnection() {
        return ((KidsLocator) this.midlet).smsConnection;
    }

    /**
     * The live map state kept by MapView.
     */
    public final MapState getMapState() {
        return MapState.getInstance();
    }

    public final boolean isDirty() {
        return this.dirty;
    }
}
