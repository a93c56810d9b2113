/*
 * Drives the main map screen. It shows a map limited to a fixed latitude/longitude box, with
 * category marker overlays read from a bundled XML file and partly refreshed from a downloaded
 * one, plus user markers kept in a GPX file, a ruler, two-point routing and GPS track recording.
 * Positions arrive as UPDATE_MAP broadcasts; the receiver moves navmode between 0 (off), 3
 * (waiting for a position) and 2 (following), turns navigation off for positions outside the box,
 * and appends points to a recording track. onCreate builds overlays in a fixed order because later
 * steps add, refill or toggle overlays built earlier. Slow work (routing, GPX load and save, the
 * marker download) runs in AsyncTasks whose results reach the map on the UI thread.
 */
package com.zp.hortmap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.BoundedMapView;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Gets map taps and long presses through MapEventsReceiver. The MapEventsOverlay added in onCreate
 * forwards single taps to singleTapUpHelper, which adds ruler points. It forwards long presses to
 * longPressHelper, which opens the point menu or the user-marker menu.
 */
public class HortMap extends Activity implements MapEventsReceiver {
    /**
     * Last position values copied from the broadcast extras in updateReceiver. They only feed the
     * Location object built there. When the extras are missing, speed defaults to 1 and accuracy
     * to 15.
     */
    private float speed;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private long time;
    private SharedPreferences preferences;
    private String lang;
    private Locale locale;
    private RelativeLayout l1;
    private BoundedMapView mapView;
    private MapController mapController;
    Context context;
    boolean compassEnabled;
    boolean scaleBarEnabled;
    boolean zoomBarEnabled;
    boolean screenOn;
    ScaleBarOverlay sbo;
    /**
     * Themed context used by most dialogs here, so they pick up R.style.DialogStyle. StopTrack and
     * the off-box alert in updateReceiver build their dialogs from other contexts.
     */
    final ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DialogStyle);
    public boolean t = true;
   // Boundaries order (square): north, east, south, west
    private final double S = 47.775574;
    private final double E = 35.154362;
    /**
     * N and W are not final because onCreate moves them 0.04 degrees outward when test is true: N
     * goes from 47.865983 to 47.905983 and W from 35.049391 to 35.009391. That widens both the
     * scroll limit and every inside-the-box check that reads these fields. S and E never change.
     */
    private double N = 47.865983;
    private double W = 35.049391;
    /**
     * Read only in onCreate, before the scroll limit is built from the four bounds.
     */
    boolean test=false;
    MyLocationOverlay myLocationOverlay;

    /**
     * Mirrors the visibility of button panel l1 so the menu key can toggle it. It starts as
     * VISIBLE to match the layout state set in onCreate.
     */
    int visibility;
    /**
     * Ruler overlays: nlo draws the tapped node icons and myPath draws the line between them. Both
     * exist only between RulerOn and RulerOff, which sets them back to null. Any use must
     * therefore stay behind a check that ruler is true.
     */
    ItemizedIconOverlay<OverlayItem> nlo;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> umo;
    PathOverlay myPath;
    /**
     * ruler gates singleTapUpHelper and the ruler button toggle. routemode becomes true as soon as
     * RefreshRoutePoints runs and false in ClearRoute. While it is true, Back clears the route
     * before anything else.
     */
    boolean ruler=false;
    boolean routemode = false;
    
    //Переменные для хранения маркеров
    ItemizedOverlayWithBubble<ExtendedOverlayItem> mlo;
    /**
     * Category overlays, built once by CreateNatureLayer. An overlay's presence in mapView's
     * overlay list is its visibility state: the category dialog, SaveVisibleCats and
     * LoadVisibleCats all read or change that membership rather than a separate flag. The
     * transport, shop and trash overlays are later emptied and refilled by LoadDynamicContent.
     */
    ItemizedOverlayWithBubble<ExtendedOverlayItem> rocksoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> staroverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> goroverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> baloverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> beachoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> hoteloverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> rodnoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> curoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> cultoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> recreationoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> shopoverlay;
    ItemizedOverlayWithBubble<ExtendedOverlayItem> transportoverlay;
    /**
     * Trash points use a plain icon overlay with no info window. That is why they are toggled
     * through setSimpleOverlayState instead of setOverlayState.
     */
    ItemizedIconOverlay<OverlayItem> trashoverlay;
    /**
     * Shows the route start (A) and finish (B) icons, with rt as its backing list.
     * RefreshRoutePoints and ClearRoute both clear rt and this overlay together, so the two never
     * drift apart.
     */
    ItemizedIconOverlay<OverlayItem> routepoints;

    /**
     * User markers. umo is built from this list, SaveUserMarks writes the list out, and
     * IsUserMarker walks it by index while reading umo at the same index. The list and the overlay
     * must therefore keep the same length and order.
     */
    final ArrayList<ExtendedOverlayItem> usermarkers = new ArrayList<>();
    /**
     * Ruler state. nodes holds the icons and points holds the positions. They grow together in
     * singleTapUpHelper, shrink together in RemoveLastNode and are both cleared in RulerOff, so
     * index i in one always matches index i in the other.
     */
    final ArrayList<OverlayItem> nodes = new ArrayList<>();
    final ArrayList<OverlayItem> rt = new ArrayList<>();
    final ArrayList<GeoPoint> points = new ArrayList<>();
    /**
     * Positions collected while recording is true, appended by updateReceiver in arrival order.
     * StartTrack and the "don't save" button clear the list. RefreshTrackData reads its last two
     * entries and SaveGPX writes all of them.
     */
    final ArrayList<Location> trackpoints = new ArrayList<>();
    /**
     * recTrack is the line drawn while recording; it stays on the map after saving until Back or
     * the next StartTrack clears it. gpxtrack is a track loaded from a file and is shown while
     * trackshow is true. route is the last computed road line.
     */
    PathOverlay recTrack;
    PathOverlay gpxtrack;
    PathOverlay route;
    ImageButton timetablebtn;
    /**
     * Info windows shared by the overlays: bubble for the detailed categories, simpleBubble for
     * the short ones, userBubble for user markers. The touch listener, the category dialog and
     * marker removal all call isOpen on them, so they must exist before the first touch reaches
     * the map.
     */
    InfoWindow bubble = null;
    InfoWindow simpleBubble = null;
    InfoWindow userBubble = null;
    /**
     * Icons for ruler nodes, route points A and B and user markers, loaded once in onCreate and
     * reused for every new item.
     */
    Drawable circle;
    Drawable mark_A;
    Drawable mark_B;
    Drawable userMarker;
    ProgressDialog mProgressDialog;
    /**
     * Progress dialogs for LoadGPX and SaveGPX respectively. Each task creates its dialog in
     * onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog progress;
    ProgressDialog saving;
    Notification notification;
    /**
     * Length in metres of the track being recorded. RefreshTrackData grows it, and it is reset to
     * 0 on start, on save and on discard.
     */
    double trackdist;
    boolean recording;
    /**
     * Set by onPause when navigation was on and no track was recording. onResume then restarts the
     * service in search mode 3 and clears the flag.
     */
    boolean resume;
    /**
     * Route ends. Either can be set first, and DrawRoute runs only once both are non-null.
     * ClearRoute resets both to null.
     */
    GeoPoint startPoint, finishPoint;
    /**
     * Routing profile chosen in DrawRoute and read by UpdateRoadTask and updateUIWithRoad. It must
     * be assigned before the task starts, because doInBackground reads it on the worker thread.
     */
    int mWhichRouteProvider;
    /**
     * Name of the dynamic marker file, chosen from the language in onCreate. It serves both for
     * the local copy under hortmap/data and for the download URL.
     */
    public String filename;
    boolean fullscreen = false;
    Boolean PermissionsGranted = false;

    //Константы для выбора режима маршрутизации
    static final int OSRM = 0;
    static final int GRAPHHOPPER_FASTEST = 1;
    static final int GRAPHHOPPER_BICYCLE = 2;
    static final int GRAPHHOPPER_PEDESTRIAN = 3;
    static final int GOOGLE_FASTEST = 4;
    static final String graphHopperApiKey = "YOUR_GRAPHHOPPER_API_KEY";
    static final String graphHopperApiKey2 = "YOUR_GRAPHHOPPER_API_KEY";
    static final String graphHopperApiKey3 = "YOUR_GRAPHHOPPER_API_KEY";
    /**
     * It is static, so it is shared across activity instances until onCreate resets it to 0.
     * SetMarkersMode relies on it so that umo is never added to the overlays twice.
     */
    static int markersmode; //позволяет вывести пользователю скрытые маркеры после настроек
    static final String key = "YOUR_API_KEY";

    /**
     * Partial wake lock held from StartTrack until the track is saved or discarded, so location
     * updates keep being processed with the screen off.
     */
    PowerManager.WakeLock wakeLock;
    boolean trackshow=false;
    /**
     * Intent for the LocService service. The navigation button, SetNavigationMode and the
     * lifecycle methods start and stop the service through it.
     */
    Intent serviceIntent;
    private int navmode; //0 - выкл; 2 - вкл; 3 - поиск спутников
    IGeoPoint LastPoint; // центр карты в момент касания

    /**
     * Builds the screen in dependency order. It checks the rules, permissions and map file,
     * applies the language, lays out the panels and map, registers the location receiver, and
     * builds the notification, info windows and overlays. It then restores user markers, map state
     * and preferences, loads bundled and then dynamic markers, restores visible categories and
     * wires the buttons. Moving a step ahead of what it uses, for example getPrefs before sbo,
     * leaves a field null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        CrashHandler.getInstance().init(this.getApplicationContext());

        //Окно без заголовка
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Интерфейс правил
        SharedPreferences preferences = getSharedPreferences("rules", MODE_PRIVATE);
        Boolean approval = preferences.getBoolean("agree", false);
        // Setup continues only when the rules were accepted and both storage and fine-location
        // permissions are granted; otherwise the Rules screen is started. finish() does not leave
        // onCreate, so the code below still runs before this activity closes.
        if (approval && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))  {
            //Даже если правила приняты, проверяем наличие всех файлов данных на флешке
            File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/Hortica.gemf");
            // A missing map file, or one smaller than 28,000,000 bytes, hands control to
            // MapChecker.
            if (!file.exists() || file.length() < 28000000) {
                startActivity(new Intent(getApplicationContext(), MapChecker.class));
                finish();
            }
            //Каталог под меняющиеся данные
            File newdir = new File(Environment.getExternalStorageDirectory() + "/hortmap/data");
            // Creates the directory that ContentDownloader writes into and LoadDynamicContent
            // reads from.
            if (!newdir.isDirectory()) {
                newdir.mkdir();
            }
        } else { //Правила не приняты, предлагаем принять
            startActivity(new Intent(getApplicationContext(), Rules.class));
            finish();
        }

        if (test) {
            N = 47.905983;
            W = 35.009391;
        }

        //Загружаем указанный в настройках язык интерфейса приложения
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        lang = preferences.getString("lang", "uk");
        // The file is picked before lang is normalised. Any value other than "ru", say "en",
        // selects placemarks_ua.xml, and the next check then turns lang into "uk", so the two
        // still agree.
        filename = (lang.equals("ru")) ? "placemarks.xml" : "placemarks_ua.xml";
        if (!lang.equals("ru") && !lang.equals("uk")) {
            lang = "uk";
        }
        // Starts from "user markers hidden", so the SetMarkersMode calls during restore really add
        // umo instead of skipping it as already shown.
        markersmode = 0;
        locale = new Locale(lang);
        // Applying the locale before setContentView makes the layout, and every string fetched
        // afterwards, use the chosen language rather than the system one.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
        setContentView(R.layout.map);

        //Панель кнопок видима, остальные панели скрыты
        l1 = (RelativeLayout) findViewById(R.id.l1);
        l1.setVisibility(View.VISIBLE);
        RelativeLayout l2 = (RelativeLayout) findViewById(R.id.l2);
        l2.setVisibility(View.GONE);
        RelativeLayout disp = (RelativeLayout) findViewById(R.id.distpanel);
        disp.setVisibility(View.GONE);
        RelativeLayout t = (RelativeLayout) findViewById(R.id.trackpanel);
        t.setVisibility(View.GONE);

        visibility = View.VISIBLE;

        //Вид и элементы карты
        mapView = (BoundedMapView) findViewById(R.id.mapview);
        //Границы прокрутки
        BoundingBoxE6 bounds = new BoundingBoxE6(N, E, S, W);
        mapView.setScrollableAreaLimit(bounds);
        //Элементы управления картой
        mapController = (MapController) mapView.getController();
        mapView.setClickable(true);

        //Мультитач
        mapView.setMultiTouchControls(true);
        // Inserted at index 0, below every overlay added later. It passes taps and long presses to
        // this activity's MapEventsReceiver methods.
        MapEventsOverlay o1 = new MapEventsOverlay(this, this);
        mapView.getOverlays().add(0, o1);

        // Navigation Service initialization
        serviceIntent = new Intent(this, LocService.class);

        //ресивер для attachement'а слушалки, вызываемой из сервиса
        IntentFilter intentFilter = new IntentFilter();
        // Registered here and unregistered only in onDestroy, not in onPause or onResume. Location
        // updates therefore keep being handled, and a recording keeps growing, while the activity
        // is in the background.
        intentFilter.addAction("UPDATE_MAP");
        registerReceiver(updateReceiver, intentFilter);

        // Created empty. RefreshRoutePoints fills it and its backing list rt.
        routepoints = new ItemizedIconOverlay<>(this, rt, null);
        mapView.getOverlays().add(routepoints);

        //Notification
        Intent notifyIntent = new Intent(context, HortMap.class);
        // SINGLE_TOP lets a tap on the recording notification bring back the running activity,
        // instead of a second copy, when it is already on top.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Resources r = context.getResources();

        // Built once and reused. StartTrack posts it under id 1 and StopTrack cancels id 1.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "TrackRecording");
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.track)
                .setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.appicon))
                .setTicker(getResources().getString(R.string.recording))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setOngoing(true)
                .setContentText(getResources().getString(R.string.recording));

        //channel for notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel. Its id matches the one passed to the builder
            // above.
            String channelId = "TrackRecording";
            NotificationChannel channel = new NotificationChannel(channelId, getResources().getString(R.string.recording), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }

        notification = builder.build();

        //TouchListener чтобы закрывать балуны по касанию экрана
        mapView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                final ImageButton centerbtn = (ImageButton) findViewById(R.id.center);
                if (action == MotionEvent.ACTION_DOWN) { //Получаем центр карты в момент нажатия
                    LastPoint = mapView.getMapCenter(); 
                }
                // When navigation is on but following is already off, a drag switches the center
                // button to its plain icon. That icon signals that one tap will re-center and
                // resume following.
                if ((action == MotionEvent.ACTION_MOVE) && (navmode == 2) && !myLocationOverlay.isFollowLocationEnabled()) {
                    centerbtn.setImageResource(R.drawable.center);
                }
                if (action == MotionEvent.ACTION_UP) {
                    // An unchanged center between press and release means the touch did not pan
                    // the map, so it counts as a tap and all three info windows close. The
                    // listener returns false, so the map still processes the event.
                    if (mapView.getMapCenter().equals(LastPoint)) { //Закрываем все балуны
                        if (bubble.isOpen()){
                            bubble.close();
                        }
                        if (simpleBubble.isOpen()){
                            simpleBubble.close();
                        }
                        if (userBubble.isOpen()){
                            userBubble.close();
                        }
                    }
                }
                return false;
            }
        });

        //Кнопки
        final ImageButton navbtn = (ImageButton) findViewById(R.id.nav);
        final ImageButton centerbtn = (ImageButton) findViewById(R.id.center);
        final ImageButton markbtn = (ImageButton) findViewById(R.id.mark);
        final ImageButton setbtn = (ImageButton) findViewById(R.id.settings);
        final ImageButton searchpanelbtn = (ImageButton) findViewById(R.id.help);
        final ImageButton rulerbtn = (ImageButton) findViewById(R.id.ruler);
        final ImageButton nodebtn = (ImageButton) findViewById(R.id.noderm);
        final ImageButton zoominbtn = (ImageButton) findViewById(R.id.zoomin);
        final ImageButton zoomoutbtn = (ImageButton) findViewById(R.id.zoomout);

        //Масштабная линейка
        sbo = new ScaleBarOverlay(context);
        mapView.getOverlays().add(sbo);
        timetablebtn = (ImageButton) findViewById(R.id.warn);

        circle = getResources().getDrawable(R.drawable.node);
        mark_A = getResources().getDrawable(R.drawable.point_a);
        mark_B = getResources().getDrawable(R.drawable.point_b);
        //Маркер мест нашего пользователя
        userMarker = getResources().getDrawable(R.drawable.user);


        // Tiles are never requested over the network; the map shows only tiles already on the
        // device.
        mapView.setUseDataConnection(false);
        mapView.getTileProvider().setUseScaleTileLooper(false);

        Drawable kgmark = getResources().getDrawable(R.drawable.kg);

        //Маркер курганной группы
        ArrayList<ExtendedOverlayItem> mloitems = new ArrayList<>();
        bubble = new DefaultInfoWindow(R.layout.bubble, mapView);
        simpleBubble = new DefaultInfoWindow(R.layout.simplebubble, mapView);
        userBubble = new DefaultInfoWindow(R.layout.usermarker, mapView);
        String point1name = "Курганная группа III";
        String point1descr = "Третья из шести курганных групп, в настоящее время насчитывает 4 курганных насыпи.";
        String point1subdescr = "47.8260928 N, 35.0847843 E";
        // E6 integers: 47826073 stands for 47.826073 degrees.
        GeoPoint point1 = new GeoPoint(47826073, 35084773);
        ExtendedOverlayItem marker1 = new ExtendedOverlayItem(point1name, point1descr, point1, this);
        marker1.setImage(getResources().getDrawable(R.drawable.horse));
        marker1.setSubDescription(point1subdescr);
        mloitems.add(marker1);

        //Добавляем маркер
        for (int i = 0; i < mloitems.size(); i++) {
            mloitems.get(i).setMarker(kgmark);
        }
        mlo = new ItemizedOverlayWithBubble<>(this, mloitems, mapView, bubble);
        mlo.addItems(mloitems);

        //Маркеры пользователя
        try {
            // User markers are loaded before LoadMapState. Restoring marksmode 1 then finds umo
            // built and non-empty; otherwise SetMarkersMode would record mode 0.
            LoadUserMarks();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LoadMapState();
        //Загружаем настройки
        getPrefs();

        // Маркеры
        try {
            // Builds every category overlay from the bundled XML. LoadDynamicContent and
            // LoadVisibleCats below use these overlays, so this call must come first.
            CreateNatureLayer();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File dyna = new File(Environment.getExternalStorageDirectory() + "/hortmap/data/" + filename);
        if (dyna.exists()) {
            // A file modified less than 1,209,600,000 ms ago is parsed directly. An older one
            // triggers a quiet re-download; for example, a file modified 20 days ago
            // (1,728,000,000 ms) is older. When offline, the re-download falls back to the stale
            // copy.
            long lastModDate = dyna.lastModified(), now = System.currentTimeMillis(), diff;
            diff = now - lastModDate;
            if (diff < 1209600000) { //2 недели
                try {
                    LoadDynamicContent();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                DownloadDynamicContent(false);
            }
        } else {
            // With no local copy at all, the download is attempted. If the device is also offline,
            // LoadDynamicContent fails to open the file and the bundled transport, shop and trash
            // markers stay as they are.
            DownloadDynamicContent(false);
        }

        //Видимые категории маркеров для фонового слоя (кроме пользовательских и кг)
        LoadVisibleCats();
        // Created, but not enabled and not added to the map. SetNavigationMode(2) adds it once a
        // position inside the box arrives.
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        navmode = 0;
        myLocationOverlay.disableMyLocation();

        //Вид интерфейса

        final ImageButton searchbtn = (ImageButton) findViewById(R.id.searchbutton);
        final EditText searchquery = (EditText) findViewById(R.id.searchquery);

        searchbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty queries are ignored. Search is started with request code 1, and
                // onActivityResult handles its reply by result code.
                if (searchquery.length() != 0) {
                    Intent searchIntent = new Intent(getApplicationContext(), Search.class);
                    searchIntent.putExtra("query", searchquery.getText().toString().trim());
                    startActivityForResult(searchIntent, 1);
                }
            }
        });

        //Выполняет поиск, при нажатии кнопки Поиск на клавиатуре
        searchquery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only when a search was actually started. The keyboard's search key
                // with an empty box falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchquery.length() != 0) {
                        Intent searchIntent = new Intent(getApplicationContext(), Search.class);
                        searchIntent.putExtra("query", searchquery.getText().toString().trim());
                        startActivityForResult(searchIntent, 1);
                        return true;
                    }
                }
                return false;
            }
        });

        setbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this screen returns, onActivityResult acts on result codes 11 to 16, and
                // onResume re-reads any settings changed there.
                Intent settingsIntent = new Intent(getBaseContext(), Preferences.class);
                startActivityForResult(settingsIntent, 11);
            }
        });

        zoominbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.zoomIn();
            }
        });

        zoomoutbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.zoomOut();
            }
        });

        //Кнопка расписания
        final View.OnClickListener timetablesListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent timetablesIntent = new Intent(getApplicationContext(), Timetables.class);
                startActivity(timetablesIntent);
            }
        };
        timetablebtn.setOnClickListener(timetablesListener);

        rulerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ruler) {
                    RulerOff();
                } else {
                    RulerOn();
                }
                Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Инструменты").setAction("Линейка").setLabel("Ruler").build());

            }
        });

        nodebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveLastNode();
            }
        });

        //Кнопка включения и остановки записи трека
        markbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording can start only while navigation is following a position (navmode 2);
                // stopping is allowed in any mode. In every other state a tap does nothing.
                if (!recording && (navmode == 2)) {
                    StartTrack();
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Инструменты").setAction("Старт трека").setLabel("StartTrack").build());
                } else if (recording) {
                    StopTrack();
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Инструменты").setAction("Остановка трека").setLabel("StopTrack").build());
                }
            }
        });
        //Normal mode search
        searchpanelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout l2 = (RelativeLayout) findViewById(R.id.l2);
                if (l2.getVisibility() == View.VISIBLE) {
                    l2.setVisibility(View.GONE);
                } else {
                    l2.setVisibility(View.VISIBLE);
                    searchquery.requestFocus();
                    InputMethodManager imi = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imi.showSoftInput(searchquery, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        //Переключатель режима навигации
        navbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From off, a tap starts the location service and enters search mode 3; from
                // search or following, it turns navigation off. While a track is recording,
                // navigation cannot be switched off and only a reminder is shown.
                if ((navmode == 0) && !recording) {
                    startService(serviceIntent);
                    SetNavigationMode(3);
                    Toast.makeText(context, getResources().getString(R.string.satsearch), Toast.LENGTH_SHORT).show();
                } else if (!recording) {
                    SetNavigationMode(0); //Выключение режима навигатора при активном треке запрещено
                }
                if (recording) {
                    Toast.makeText(context, getResources().getString(R.string.stoptrackfirst), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //отслеживание местоположения пользователя и меню
        centerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap while navigating re-centers and resumes following. A tap while
                // already following opens the location menu instead. With navigation off or still
                // searching, the button does nothing.
                if ((navmode == 2) && !myLocationOverlay.isFollowLocationEnabled()) {
                    mapView.getController().animateTo(myLocationOverlay.getMyLocation());
                    myLocationOverlay.enableFollowLocation();
                    centerbtn.setImageResource(R.drawable.locmenu);
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Карта").setAction("Найти меня").setLabel("center").build());
                } else if ((navmode == 2) && myLocationOverlay.isFollowLocationEnabled()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(ctw);
                    b.setTitle(getResources().getString(R.string.mylocation));
                    // Item order matters: indexes 0 to 4 are matched in the listener below as add
                    // marker, coordinates, route from, route to and report.
                    CharSequence items[] = new CharSequence[]{getResources().getString(R.string.setmarker), getResources().getString(R.string.getcoords), getResources().getString(R.string.routefrom), getResources().getString(R.string.routeto), getResources().getString(R.string.alert)};
                    b.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                AddPoint(myLocationOverlay.getMyLocation().getLatitudeE6(), myLocationOverlay.getMyLocation().getLongitudeE6());
                            }
                            if (which == 1) {
                                ShowCoords(myLocationOverlay.getMyLocation());
                            }
                            if (which == 2) {
                                SetStart(myLocationOverlay.getMyLocation());
                            }
                            if (which == 3) {
                                SetFinish(myLocationOverlay.getMyLocation());
                            }
                            if (which == 4) {
                                AlertMessage(myLocationOverlay.getMyLocation());
                            }
                        }
                    });
                    b.create();
                    b.show();
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Карта").setAction("Меню местоположения").setLabel("locmenu").build());
                }
            }
        });
    } //onCreate

    /**
     * Re-reads settings first, since the Preferences screen may have changed the compass,
     * screen-on or zoom-button options. The service restarts for any active navigation mode unless
     * a track is recording; in that case onPause never stopped it. A pending resume flag switches
     * back to search mode 3, and the next position inside the box promotes it to 2.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPrefs();
        if ((navmode == 2) && !recording) {
            startService((serviceIntent));
            if (compassEnabled) {
                myLocationOverlay.enableCompass();
            }
        }
        if (((navmode == 1) || (navmode == 3)) && !recording) {
            startService((serviceIntent));
        }
        if (resume && !recording) { //Активация сервиса после возврата
            startService(serviceIntent);
            SetNavigationMode(3);
            resume = false;
        }
        // While recording, jumps the map back to the current position on return.
        if (recording && (navmode == 2)) {
            mapView.getController().animateTo(myLocationOverlay.getMyLocation());
        }
    }

    /**
     * Without a recording, all location work stops and navigation goes to 0, with resume
     * remembering that it had been on. With a recording, the service and overlay keep running so
     * the track continues in the background. User markers, map state and visible categories are
     * saved in both cases, before super.onPause.
     */
    @Override
    protected void onPause() {
        if (!recording) { //Прекращаем определение местоположения при поиске
            myLocationOverlay.disableMyLocation();
            myLocationOverlay.disableFollowLocation();
            myLocationOverlay.disableCompass();
            stopService(serviceIntent);
            // Only a mode that was actually on sets resume, so a screen left with navigation off
            // stays off on return.
            if (navmode != 0) { //Если был включен режим поиска или слежения в момент ухода с активности - возвращаемся к нему
                resume = true;
                SetNavigationMode(0);
            }
        }
        //Сохраняем пользовательские маркеры
        try {
            SaveUserMarks();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SaveMapState();
        SaveVisibleCats();
        super.onPause();
    }

    /**
     * Applies one of three navigation states and keeps the overlay, service, buttons and screen
     * flag consistent with it. 0 stops the service, removes the location overlay and lets the
     * screen sleep. 2 adds the overlay, follows and animates to the position, with compass and
     * keep-screen-on as preferences allow. 3 enables location but keeps the overlay hidden while
     * waiting. Other values change nothing, and the record icon is left alone during a recording.
     */
    void SetNavigationMode(int nm) {
        ImageButton navbtn = (ImageButton) findViewById(R.id.nav);
        ImageButton centerbtn = (ImageButton) findViewById(R.id.center);
        ImageButton markbtn = (ImageButton) findViewById(R.id.mark);
        if (nm == 0) {
            navmode = 0;
            myLocationOverlay.disableMyLocation();
            myLocationOverlay.disableFollowLocation();
            myLocationOverlay.disableCompass();
            stopService(serviceIntent);
            centerbtn.setImageResource(R.drawable.center_off);
            if (!recording)
                markbtn.setImageResource(R.drawable.rec_off);
            navbtn.setImageResource(R.drawable.nav);
            if (mapView.getOverlays().contains(myLocationOverlay)) {
                mapView.getOverlays().remove(myLocationOverlay);
            }
            mapView.invalidate();
            //Разрешаем уходить в спящий режим
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Навигация").setAction("Остановлено").setLabel("StopNav").build());
        }
        if (nm == 2) { //Режим навигации включен
            navmode = 2;
            navbtn.setImageResource(R.drawable.nav_on);
            if (!recording) {
                markbtn.setImageResource(R.drawable.rec);
            }
            if (!mapView.getOverlays().contains(myLocationOverlay)) {
                mapView.getOverlays().add(myLocationOverlay);
            }
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.enableFollowLocation();
            centerbtn.setImageResource(R.drawable.center);
            if (compassEnabled) {
                myLocationOverlay.enableCompass();
            }
            //Переезжаем на местоположение пользователя
            mapView.getController().animateTo(myLocationOverlay.getMyLocation());
            // Ends with the menu icon because following is now on, matching the center button's
            // behaviour while following.
            centerbtn.setImageResource(R.drawable.locmenu);
            //Запрещаем уходить в спящий режим
            if (screenOn) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Навигация").setAction("Активна").setLabel("NavOn").build());
        }

        if (nm == 3) { //Поиск спутников
            navmode = 3;
            centerbtn.setImageResource(R.drawable.center_off);
            if (!recording)
                markbtn.setImageResource(R.drawable.rec_off);
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.disableFollowLocation();
            myLocationOverlay.disableCompass();
            if (mapView.getOverlays().contains(myLocationOverlay)) {
                mapView.getOverlays().remove(myLocationOverlay);
            }
            navbtn.setImageResource(R.drawable.nav_start);
            //Запрещаем уходить в спящий режим
            if (screenOn) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Навигация").setAction("Поиск спутников").setLabel("SearchNav").build());
        }
    }

    /**
     * Handles keys on release. Back is checked in priority order: an active route is cleared
     * first. Without a recording, one press removes a loaded GPX track, the next the recorded
     * line; only then does Back turn navigation off and fall through to the default. While
     * recording, Back removes a loaded track or else moves the task to the background, so
     * recording continues.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key shows or hides the button panel.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            l1 = (RelativeLayout) findViewById(R.id.l1);
            if (visibility == View.VISIBLE) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            l1.setVisibility(visibility);
        }
        // The search key toggles the search panel. When opening it, the key focuses the query and
        // asks for the soft keyboard.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            RelativeLayout l2 = (RelativeLayout) findViewById(R.id.l2);
            if (l2.getVisibility() == View.VISIBLE) {
                l2.setVisibility(View.GONE);
            } else {
                l2.setVisibility(View.VISIBLE);
                EditText sq = (EditText) findViewById(R.id.searchquery);
                sq.requestFocus();
                InputMethodManager imi = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imi.showSoftInput(sq, InputMethodManager.SHOW_IMPLICIT);
            }

        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && routemode) {
            ClearRoute();
            Toast.makeText(context, getResources().getString(R.string.routeclear), Toast.LENGTH_SHORT).show();
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && !recording) {
            if (trackshow){
                mapView.getOverlays().remove(gpxtrack);
                mapView.invalidate();
                trackshow = false;
                Toast.makeText(context, getResources().getString(R.string.trackclear), Toast.LENGTH_SHORT).show();
                return true;
            }
            else if (recTrack != null){
                recTrack.clearPath();
                if (mapView.getOverlays().contains(recTrack)) {
                    mapView.getOverlays().remove(recTrack);
                }
                recTrack = null;
                mapView.invalidate();
                Toast.makeText(context, getResources().getString(R.string.trackclear), Toast.LENGTH_SHORT).show();
                return true;
            } else {
                // Nothing is left to clear, so navigation is switched off and the key falls
                // through to the default handling below.
                SetNavigationMode(0);
                stopService(serviceIntent);
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && recording) {
            if (trackshow){
                mapView.getOverlays().remove(gpxtrack);
                mapView.invalidate();
                trackshow = false;
                Toast.makeText(context, getResources().getString(R.string.trackclear), Toast.LENGTH_SHORT).show();
                return true;
            }
            // Leaving the activity alive in the background keeps the receiver, wake lock and
            // service running for the recording.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    //Обработка нажатий клавиш уменьшения и увеличения громкости для работы зума
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Turns the volume keys into zoom controls. Both keys are consumed on press and release,
        // so the system volume never changes while this activity has focus. Zoom-in fires on
        // release and zoom-out on press, so each physical press zooms once.
        int action = event.getAction();
        int keycode = event.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    mapController.zoomIn();
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mapController.zoomOut();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    //Добавление маркера
    public void AddPoint(final int markerlat, final int markerlon) {
        // Asks for a name and description and adds a user marker at the given E6 coordinates, so
        // 47.8 degrees arrives as 47800000. The subdescription stores the localized "added" prefix
        // followed by the current date and time.
        AlertDialog.Builder b = new AlertDialog.Builder(ctw);
        b.setTitle(getResources().getString(R.string.newmarker));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.newmarker, null);
        b.setView(layout);

        final TextView name = (TextView) layout.findViewById(R.id.title);
        final EditText descr = (EditText) layout.findViewById(R.id.description);

        b.setPositiveButton(getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ExtendedOverlayItem markcreate = new ExtendedOverlayItem(name.getText().toString(), descr.getText().toString(), new GeoPoint(markerlat, markerlon), getApplicationContext());
                markcreate.setMarker(userMarker);
                String date = DateFormat.getDateTimeInstance().format(new Date());
                markcreate.setSubDescription(getResources().getString(R.string.added) + date);
                // While no overlay exists, the item goes into usermarkers first and umo is then
                // built from that list; once umo exists, items are added through umo.
                // SetMarkersMode(1) then puts umo on the map if it is not there yet.
                if (umo == null) {
                    usermarkers.add(markcreate);
                }
                if (umo == null) {
                    umo = new ItemizedOverlayWithBubble<>(getApplicationContext(), usermarkers, mapView, userBubble);
                    SetMarkersMode(1);
                } else {
                    umo.addItem(markcreate);
                }
                mapView.invalidate();
                //разрешаем показ маркеров пользователя
                SetMarkersMode(1);
                dialog.dismiss();
            }
        });
        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        // Opens the keyboard together with the dialog so the name can be typed at once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();

        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Метки").setAction("Добавление метки").setLabel("AddPoint").build());
    } //AddPoint

    //Проверка вхождения текущего местоположения в границы нашего острова
    boolean CheckInside() {
        // True only for a position strictly inside the box; a position exactly on an edge counts
        // as outside. Reads the location overlay's current position.
        if (((myLocationOverlay.getMyLocation().getLatitudeE6() / 1e6) > S) && ((myLocationOverlay.getMyLocation().getLatitudeE6() / 1e6) < N) && ((myLocationOverlay.getMyLocation().getLongitudeE6() / 1e6) < E) && ((myLocationOverlay.getMyLocation().getLongitudeE6() / 1e6) > W)) {
            return true;
        } else {
            return false;
        }
    }

    //Сохранение пользовательских меток в GPX-файл
    protected void SaveUserMarks() throws ParserConfigurationException, TransformerException, IOException {
        // Writes every user marker to hortmap/usermarks/usermarks.gpx as a GPX waypoint, replacing
        // the previous file. Each waypoint carries the name, description, latitude and longitude
        // in degrees, and the subdescription as its comment. An empty list still writes a file
        // with no waypoints, which LoadUserMarks then reads as nothing.
        File newdir = new File(Environment.getExternalStorageDirectory() + "/hortmap/usermarks");
        if (!newdir.isDirectory()) { //создаём папку для меток, если её нет
            newdir.mkdir();
        }


        GPX gpx = new GPX();
        GPXParser p = new GPXParser();

        int count = usermarkers.size();
        for (int i = 0; i < count; i++) {
            Waypoint pt = new Waypoint();
            pt.setName(usermarkers.get(i).getTitle());
            pt.setDescription(usermarkers.get(i).getDescription());
            // E6 integers go back to degrees, so 47826073 becomes 47.826073.
            pt.setLatitude(usermarkers.get(i).getPoint().getLatitudeE6() / 1e6);
            pt.setLongitude(usermarkers.get(i).getPoint().getLongitudeE6() / 1e6);
            pt.setComment(usermarkers.get(i).getSubDescription());
            gpx.addWaypoint(pt);
        }

        gpx.setCreator("Карта Хортицы +");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/hortmap/usermarks/usermarks.gpx");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        p.writeGPX(gpx, fos);
        fos.flush();
        fos.close();
        File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/usermarks/usermarks.gpx");
        // Asks the media scanner to index the file on KitKat and later. On older versions it sends
        // a mount broadcast for the whole storage root, so the file becomes visible to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            intent.setData(contentUri);
            sendBroadcast(intent);
        } else {
            Intent attemptUpdate = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            sendBroadcast(attemptUpdate);
        }
    }

    /**
     * Rebuilds user markers from usermarks.gpx when that file exists. A parse failure is printed
     * and leaves an empty GPX, so nothing is added. The overlay is not put on the map here;
     * SetMarkersMode does that later.
     */
    protected void LoadUserMarks() throws IOException {

        File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/usermarks/usermarks.gpx");
        if (file.exists()) {

            GPX gpx = new GPX();
            GPXParser parser = new GPXParser();
            FileInputStream in = null;
            //Parse the track list on the external storage
            try {
                in = new FileInputStream(Environment.getExternalStorageDirectory() + "/hortmap/usermarks/usermarks.gpx");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (in != null) {
                try {
                    gpx = parser.parseGPX(in);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gpx.getWaypoints() != null) {
                int size = gpx.getWaypoints().size();
                for (int j = 0; j < size; j++) {
                    Waypoint pt = (Waypoint) gpx.getWaypoints().toArray()[j];
                    // Waypoint degrees become a GeoPoint; the comment field is restored as the
                    // subdescription written by SaveUserMarks.
                    ExtendedOverlayItem marker = new ExtendedOverlayItem(pt.getName(), pt.getDescription(), new GeoPoint(pt.getLatitude(), pt.getLongitude()), getApplicationContext());
                    marker.setMarker(userMarker);
                    marker.setSubDescription(pt.getComment());
                    // Before umo exists, markers go into the list and umo is created from it after
                    // the loop. Once umo exists, they are added through the overlay instead.
                    if (umo == null) {
                        usermarkers.add(marker);
                    } else {
                        umo.addItem(marker);
                    }
                }
                if (umo == null) {
                    umo = new ItemizedOverlayWithBubble<>(this, usermarkers, mapView, userBubble);
                }
                mapView.invalidate();
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (in != null) {
                in.close();
            }
        }
    }

    //определение квадрата по текущим координатам
    public String GetSquare(IGeoPoint p) {
        //широта
        double en = p.getLatitudeE6();
        // Maps a point to a grid label. Rows count down from latitude 47.872055 in 0.00666-degree
        // steps, rounded up. Columns count from longitude 35.045634 in 0.0099-degree steps,
        // lettered from Cyrillic А (code 1040). Example: 47.841035, 35.070182 gives row
        // ceil(0.03102/0.00666) = ceil(4.66) = 5 and column floor(0.024548/0.0099) = 2, which is
        // letter 1042 = В, so "В-5".
        int num = (int) Math.ceil(((47.872055 - en / 1e6) / 0.00666));
        //долгота
        double ru = p.getLongitudeE6();
        char rnum = (char) ((int) Math.floor((ru / 1e6 - 35.045634) / 0.0099) + 1040);
        // Every column from code 1049 upward moves one letter on, so later columns keep their
        // relative order.
        if (rnum >= 1049) { //буквы кириллицы начиная с А, букву Й пропускаем
            rnum++;
        }
        return rnum + "-" + Integer.toString(num);
    }

    //Получить координаты метки
    public void ShowCoords(IGeoPoint p) {
        // Shows latitude and longitude in degrees plus the GetSquare label. Its copy button puts
        // the same text on the clipboard, using the old text clipboard before Honeycomb and
        // ClipData afterwards.
        AlertDialog.Builder b = new AlertDialog.Builder(ctw);
        b.setTitle(getResources().getString(R.string.pointcoords));
        final String coords = getResources().getString(R.string.lat) + p.getLatitudeE6() / 1e6 + "\n" + getResources().getString(R.string.lon) + p.getLongitudeE6() / 1e6 + "\n" + getResources().getString(R.string.square) + GetSquare(p);
        b.setMessage(coords);

        b.setPositiveButton(getResources().getString(R.string.copy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); //Для старых устройств
                    clipboard.setText(coords);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(coords, coords);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(context, getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        b.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        alert.show();
        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Инструменты").setAction("Показать координаты").setLabel("Coords").build());
    }

    //Удаление пользовательской метки
    public void remItem(final int id) {
        // id is an index into umo, coming from IsUserMarker or from the item whose bubble is open.
        // After confirmation the item is removed and the old overlay taken off. A fresh overlay is
        // then built from usermarkers and re-added. When the list becomes empty, user-marker mode
        // returns to 0.
        AlertDialog.Builder b = new AlertDialog.Builder(ctw);
        b.setTitle(getResources().getString(R.string.markerremoval));
        b.setMessage(getResources().getString(R.string.suremarkerrem) + "\"" + umo.getItem(id).getTitle() + "\"?");
        b.setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id1) {
                if (userBubble.isOpen()) {
                    userBubble.close();
                }
                umo.removeItem(id);
                mapView.getOverlays().remove(umo);
                umo = new ItemizedOverlayWithBubble<>(context, usermarkers, mapView, userBubble);
                // Clears views laid out inside the map, such as an open info window, before the
                // new overlay is shown.
                mapView.removeAllViewsInLayout();
                mapView.getOverlays().add(umo);
                mapView.invalidate();
                if (usermarkers.size() == 0) {
                    SetMarkersMode(0);
                }
                dialog.dismiss();
            }
        });

        b.setNegativeButton(getResources().getString(R.string.dontremove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        alert.show();

        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Метки").setAction("Удаление").setLabel("remItem").build());

    } //remItem

    //Определяем - не нажатие ли на пользовательскую метку было и если да - возвращаем её ID
    int IsUserMarker(IGeoPoint gp) {
        // Hit-tests a map point against user markers in screen pixels: a marker counts when it
        // projects within 30 px of the touch. Offsets of 18 and 20 px give sqrt(324+400) ≈ 26.9, a
        // hit; 25 and 20 px give ≈ 32.0, a miss. There is no early exit, so among overlapping
        // markers the highest matching index wins. -1 means no marker or no overlay.
        int ret = -1;
        if (umo != null) {
            for (int i = 0; i < usermarkers.size(); i++)
                if (Math.sqrt(Math.pow((mapView.getProjection().toPixels(gp, null)).x - (mapView.getProjection().toPixels(umo.getItem(i).getPoint(), null)).x, 2) + Math.pow((mapView.getProjection().toPixels(gp, null)).y - (mapView.getProjection().toPixels(umo.getItem(i).getPoint(), null)).y, 2)) < 30) {
                    ret = i;
                }
        }
        return ret;
    }

    //Возвращает ID первого маркера на заданных координатах
    int GetMarkerByCoords(ItemizedOverlayWithBubble<ExtendedOverlayItem> IOWB, IGeoPoint geopoint) {
        // Linear search for the first item whose E6 latitude and longitude equal the point's
        // exactly; -1 when none match. Exact comparison works because ShowDestination and
        // CreateNatureLayer both convert degrees with the same (int)(degrees*1e6) truncation.
        for (int i = 0; i < IOWB.size(); i++) {
            if (IOWB.getItem(i).getPoint().getLatitudeE6() == geopoint.getLatitudeE6() && IOWB.getItem(i).getPoint().getLongitudeE6() == geopoint.getLongitudeE6()) return i;
        }
        return -1;
    }

    //Отображает балун на нужной категории полученного маркера, чтобы показать его на карте
    public void ShowDestination() {
        //ищем по координатам ячейку в массиве с номером соответствующей категории
        GeoPoint gp = new GeoPoint((int) (extralat * 1e6), (int) (extralon * 1e6));
        // Shows the search result held in extralat, extralon and extramark, which onActivityResult
        // sets. For each category whose substring test matches, the overlay is put on the map if
        // hidden and its info window opens on the marker at those coordinates. The tests repeat
        // CreateNatureLayer's tests for these categories, so editing one set of tests means
        // editing the other.
        if (extramark.contains("sk")) { //Краевиды
            if (!mapView.getOverlays().contains(rocksoverlay)) {
                mapView.getOverlays().add(rocksoverlay);
            }
            int id = GetMarkerByCoords(rocksoverlay, gp);
            rocksoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("bal")) { //Балки
            if (!mapView.getOverlays().contains(baloverlay)) {
                mapView.getOverlays().add(baloverlay);
            }
            int id = GetMarkerByCoords(baloverlay, gp);
            baloverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("pl")) { //Пляжи
            if (!mapView.getOverlays().contains(beachoverlay)) {
                mapView.getOverlays().add(beachoverlay);
            }
            int id = GetMarkerByCoords(beachoverlay, gp);
            beachoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("rodn")) { //Родники
            if (!mapView.getOverlays().contains(rodnoverlay)) {
                mapView.getOverlays().add(rodnoverlay);
            }
            int id = GetMarkerByCoords(rodnoverlay, gp);
            rodnoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("star") || extramark.contains("museum") || extramark.contains("sich") || extramark.contains("teatr")) { //Все остальное объединяем в исторические
            if (!mapView.getOverlays().contains(staroverlay)) {
                mapView.getOverlays().add(staroverlay);
            }
            int id = GetMarkerByCoords(staroverlay, gp);
            staroverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("eneol") || extramark.contains("br") || extramark.contains("pos") || extramark.contains("fort") || extramark.contains("zim")) {
            if (!mapView.getOverlays().contains(goroverlay)) {
                mapView.getOverlays().add(goroverlay);
            }
            int id = GetMarkerByCoords(goroverlay, gp);
            goroverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("tab") || extramark.contains("kg")) {
            if (!mapView.getOverlays().contains(curoverlay)) {
                mapView.getOverlays().add(curoverlay);
            }
            int id = GetMarkerByCoords(curoverlay, gp);
            curoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("sv") || extramark.contains("kl") || extramark.contains("mog")) {
            if (!mapView.getOverlays().contains(cultoverlay)) {
                mapView.getOverlays().add(cultoverlay);
            }
            int id = GetMarkerByCoords(cultoverlay, gp);
            cultoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("san")) {
            if (!mapView.getOverlays().contains(recreationoverlay)) {
                mapView.getOverlays().add(recreationoverlay);
            }
            int id = GetMarkerByCoords(recreationoverlay, gp);
            recreationoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("hot")) {
            if (!mapView.getOverlays().contains(hoteloverlay)) {
                mapView.getOverlays().add(hoteloverlay);
            }
            int id = GetMarkerByCoords(hoteloverlay, gp);
            hoteloverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("bus") || extramark.contains("parking") || extramark.contains("train") || extramark.contains("bicycle") || extramark.contains("port")) {
            if (!mapView.getOverlays().contains(transportoverlay)) {
                mapView.getOverlays().add(transportoverlay);
            }
            int id = GetMarkerByCoords(transportoverlay, gp);
            transportoverlay.showBubbleOnItem(id, mapView, true);
        }
        if (extramark.contains("shop")) {
            if (!mapView.getOverlays().contains(shopoverlay)) {
                mapView.getOverlays().add(shopoverlay);
            }
            int id = GetMarkerByCoords(shopoverlay, gp);
            shopoverlay.showBubbleOnItem(id, mapView, true);
        }
    }

    //Отослать сообщение о нарушении
    public void AlertMessage(final IGeoPoint gp) {
        //Спиннер с выбором категории
        String[] list = getResources().getStringArray(R.array.alerts);
        // Collects a report for a map point: a category from R.array.alerts and free text. When a
        // network connection is up, it opens an email app prefilled with phone number, category,
        // text, time, coordinates and a map link. Without a connection only a toast is shown.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        LayoutInflater popupInflater = getLayoutInflater();
        View pu = popupInflater.inflate(R.layout.rezhim, null);
        final Spinner spinner = (Spinner) pu.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setPrompt(getResources().getString(R.string.alerttype));
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle(getResources().getString(R.string.alert));
        alert.setView(pu);

        final EditText description = (EditText) pu.findViewById(R.id.description);

        alert.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (spinner.getSelectedItemId() == -1) {
                    Toast.makeText(context, getResources().getString(R.string.setalerttype), Toast.LENGTH_SHORT).show();
                } else {
                    if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
                        //пишем письмо
                        String phone, date, category, url;
                        phone=getMyPhoneNumber();
                        date = DateFormat.getDateTimeInstance().format(new Date());
                        category = spinner.getSelectedItem().toString();
                        // The map link is built from degrees, e.g. 47.841035,35.070182 at zoom 17,
                        // and placed at the end of the message body.
                        url = "https://maps.google.com/maps?t=h&q=loc:" + gp.getLatitudeE6() / 1e6 + "," + gp.getLongitudeE6() / 1e6 + "&z=17";
                        String lat, lon, text;
                        text = description.getText().toString();
                        lat = Double.toString(gp.getLatitudeE6() / 1e6);
                        lon = Double.toString(gp.getLongitudeE6() / 1e6);
                        String emailtext = phone + getResources().getString(R.string.alert1) +"\n" + getResources().getString(R.string.alert2) + category + "\n" + getResources().getString(R.string.alert3) + text + "\n" + getResources().getString(R.string.alert4) + date + "\n" +
                                getResources().getString(R.string.lat) +lat + "\n" + getResources().getString(R.string.lon) +lon + "\n" + "\n" + getResources().getString(R.string.alert5) +"\n" + url;
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "alerts@hortmap.example" });
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.alert6));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext);
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(emailIntent);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.noconnection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();

        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Инструменты").setAction("Сообщить о нарушении").setLabel("AlertMessage").build());
    }

    /**
     * Returns the device's line number when READ_PHONE_NUMBERS is granted, otherwise an empty
     * string, so the report then starts without a number.
     */
    private String getMyPhoneNumber(){
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
            return mTelephonyMgr.getLine1Number();
        }
        return "";
    }

    private String getMy10DigitPhoneNumber(){
        return getMyPhoneNumber().substring(2);
    }

    //Изменить пользовательскую метку
    public void editItem(final int id) {
        // Prefills the marker dialog with the current title and description of umo item id. Saving
        // overwrites both and replaces the subdescription with the "changed" prefix plus the
        // current date and time. The edit reaches disk with the next SaveUserMarks.
        AlertDialog.Builder b = new AlertDialog.Builder(ctw);
        b.setTitle(getResources().getString(R.string.editmarker));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.newmarker, null);
        b.setView(layout);

        final EditText name = (EditText) layout.findViewById(R.id.title);
        name.setText(umo.getItem(id).getTitle());
        final EditText descr = (EditText) layout.findViewById(R.id.description);
        descr.setText(umo.getItem(id).getDescription());

        b.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id1) {
                umo.getItem(id).setTitle(name.getText().toString());
                umo.getItem(id).setDescription(descr.getText().toString());
                String date = DateFormat.getDateTimeInstance().format(new Date());
                umo.getItem(id).setSubDescription(getResources().getString(R.string.changed) + date);
                mapView.invalidate();
                dialog.dismiss();
            }
        });

        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        alert.show();

        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Метки").setAction("Изменение").setLabel("editItem").build());
    }

    //Включение показа маркеров пользователя - для отображения после долгого нажатия на карте. 0 - убрать, 1 - показать
    public void SetMarkersMode(int mode) {
        // Keeps umo's presence on the map in step with markersmode. Mode 0 removes umo, closing
        // its info window, only if it was shown. Mode 1 adds it only if it was hidden and at least
        // one marker exists; otherwise markersmode stays 0. These guards keep umo from being added
        // twice. Other mode values do nothing.
        if ((mode == 0) && (markersmode != 0)) {
            if (userBubble.isOpen()) {
                userBubble.close();
            }
            mapView.getOverlays().remove(umo);
            mapView.invalidate();
            markersmode = 0;
        }

        if ((mode == 1) && (markersmode != 1)) { //Включаем отображение маркеров на слое
            if ((umo != null) && (usermarkers.size() != 0)) {
                mapView.getOverlays().add(umo);
                mapView.invalidate();
                markersmode = 1;
            } else {
                markersmode = 0;
            }

        }
    }//SetMarkersMode

    //Создание фоновых, почти постоянных маркеров
    public void CreateNatureLayer() throws XmlPullParserException, IOException {
        // Parses the bundled marker XML for the current language. Each marker element's title,
        // descr, lat, lon, mark, img and subdescr attributes become one item, with icon and
        // picture looked up as drawable resources named by mark and img. Items are sorted into
        // category lists by substrings of mark, and each list becomes an overlay. Nothing is shown
        // here; LoadVisibleCats decides which overlays go on the map.
        ArrayList<ExtendedOverlayItem> rocksarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> balarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> beacharr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> rodnarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> historyarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> gorarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> curarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> culturearr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> recreationarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> hotelarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> restarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> transportarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> shoparr = new ArrayList<>();
        //Мусор идет обычным итемизед оверлеем, потому что бабл не нужен
        ArrayList<OverlayItem> trasharr = new ArrayList<>();

        // A new detailed info window, shared by the detailed overlays built below. The short
        // categories reuse simpleBubble from onCreate.
        bubble = new DefaultInfoWindow(R.layout.bubble, mapView);

         //Загружаем файл с данными
        XmlPullParserFactory xmlParserCreator = XmlPullParserFactory.newInstance();
        xmlParserCreator.setNamespaceAware(false);
        XmlPullParser myParser = xmlParserCreator.newPullParser();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the language again so the raw file matches the current setting: "ru" picks
        // placemarks and any other value placemarks_ua.
        lang = preferences.getString("lang", "uk");
        InputStream in;
        if (lang.equals("ru")) {
            in = getResources().openRawResource(R.raw.placemarks);
        } else {
            in = getResources().openRawResource(R.raw.placemarks_ua);
        }
        myParser.setInput(in, "UTF-8");
        int event = myParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && myParser.getName().compareTo("marker") == 0) {
                String markername = myParser.getAttributeValue(null, "title");
                String markerdescr = myParser.getAttributeValue(null, "descr");
                String markerlat = myParser.getAttributeValue(null, "lat");
                String markerlon = myParser.getAttributeValue(null, "lon");
                String markermark = myParser.getAttributeValue(null, "mark");
                String markerimg = myParser.getAttributeValue(null, "img");
                String markersubdescr = myParser.getAttributeValue(null, "subdescr");
                // Degrees become E6 integers by truncation, so 47.8412349 becomes 47841234.
                double lat = Double.valueOf(markerlat);
                double lon = Double.valueOf(markerlon);
                Drawable mark = getResources().getDrawable(context.getResources().getIdentifier(markermark, "drawable", getPackageName()));
                GeoPoint point = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
                ExtendedOverlayItem marker = new ExtendedOverlayItem(markername, markerdescr, point, context);
                marker.setImage(getResources().getDrawable(context.getResources().getIdentifier(markerimg, "drawable", getPackageName())));
                marker.setMarker(mark);
                marker.setSubDescription(markersubdescr);

                // Matching is by substring, so one mark name can land in several lists. A name
                // containing both "shop" and "bus", for example, goes into both the shop and the
                // transport lists. A name that matches no test is parsed but never shown.
                if (markermark.contains("sk")) rocksarr.add(marker);
                if (markermark.contains("bal")) balarr.add(marker);
                if (markermark.contains("pl")) beacharr.add(marker);
                if (markermark.contains("rodn")) rodnarr.add(marker);
                if (markermark.contains("star") || markermark.contains("museum") || markermark.contains("sich") || markermark.contains("teatr"))
                    historyarr.add(marker);
                if (markermark.contains("shop")) shoparr.add(marker);
                if (markermark.contains("trash")) trasharr.add(marker);
                if (markermark.contains("eneol") || markermark.contains("br") || markermark.contains("pos") || markermark.contains("fort") || markermark.contains("zim"))
                    gorarr.add(marker);
                if (markermark.contains("tab") || markermark.contains("kg")) curarr.add(marker);
                if (markermark.contains("sv") || markermark.contains("kl") || markermark.contains("mog"))
                    culturearr.add(marker);
                if (markermark.contains("san")) recreationarr.add(marker);
                if (markermark.contains("hot")) hotelarr.add(marker);
                if (markermark.contains("eat")) restarr.add(marker);
                if (markermark.contains("bus") || markermark.contains("parking") || markermark.contains("train") || markermark.contains("bicycle") || markermark.contains("port"))
                    transportarr.add(marker);
            }
            event = myParser.next();
        }
        // The detailed categories use bubble. rodnoverlay, curoverlay, recreationoverlay,
        // transportoverlay and shopoverlay use simpleBubble.
        rocksoverlay = new ItemizedOverlayWithBubble<>(this, rocksarr, mapView, bubble);
        rocksoverlay.addItems(rocksarr);

        baloverlay = new ItemizedOverlayWithBubble<>(this, balarr, mapView, bubble);
        baloverlay.addItems(balarr);

        beachoverlay = new ItemizedOverlayWithBubble<>(this, beacharr, mapView, bubble);
        beachoverlay.addItems(beacharr);

        rodnoverlay = new ItemizedOverlayWithBubble<>(this, rodnarr, mapView, simpleBubble);
        rodnoverlay.addItems(rodnarr);

        staroverlay = new ItemizedOverlayWithBubble<>(this, historyarr, mapView, bubble);
        staroverlay.addItems(historyarr);

        goroverlay = new ItemizedOverlayWithBubble<>(this, gorarr, mapView, bubble);
        goroverlay.addItems(gorarr);

        curoverlay = new ItemizedOverlayWithBubble<>(this, curarr, mapView, simpleBubble);
        curoverlay.addItems(curarr);

        cultoverlay = new ItemizedOverlayWithBubble<>(this, culturearr, mapView, bubble);
        cultoverlay.addItems(culturearr);

        recreationoverlay = new ItemizedOverlayWithBubble<>(this, recreationarr, mapView, simpleBubble);
        recreationoverlay.addItems(recreationarr);

        hoteloverlay = new ItemizedOverlayWithBubble<>(this, hotelarr, mapView, bubble);
        hoteloverlay.addItems(hotelarr);

        transportoverlay = new ItemizedOverlayWithBubble<>(this, transportarr, mapView, simpleBubble);
        transportoverlay.addItems(transportarr);

        shopoverlay = new ItemizedOverlayWithBubble<>(this, shoparr, mapView, simpleBubble);
        shopoverlay.addItems(shoparr);

        trashoverlay = new ItemizedIconOverlay<>(this, trasharr, null);
        trashoverlay.addItems(trasharr);

        in.close();
    }

    //Загрузка обновляемых маркеров из скачанного файла
    public void LoadDynamicContent() throws XmlPullParserException, IOException {
        // Reloads only the frequently changing categories (transport, shop and trash) from the
        // downloaded file in hortmap/data, which has the same attributes as the bundled file. The
        // three overlays are emptied and refilled, so they must already exist and their bundled
        // content is replaced. A missing file throws FileNotFoundException before anything is
        // cleared.
        ArrayList<ExtendedOverlayItem> transportarr = new ArrayList<>();
        ArrayList<ExtendedOverlayItem> shoparr = new ArrayList<>();
        //Мусор идет обычным итемизед оверлеем, потому что бабл не нужен
        ArrayList<OverlayItem> trasharr = new ArrayList<>();

        XmlPullParserFactory xmlParserCreator = XmlPullParserFactory.newInstance();
        xmlParserCreator.setNamespaceAware(false);
        XmlPullParser myParser = xmlParserCreator.newPullParser();
        InputStream in = new FileInputStream(Environment.getExternalStorageDirectory() + "/hortmap/data/" + filename);
        myParser.setInput(in, "UTF-8");
        int event = myParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && myParser.getName().compareTo("marker") == 0) {
                String markername = myParser.getAttributeValue(null, "title");
                String markerdescr = myParser.getAttributeValue(null, "descr");
                String markerlat = myParser.getAttributeValue(null, "lat");
                String markerlon = myParser.getAttributeValue(null, "lon");
                String markermark = myParser.getAttributeValue(null, "mark");
                String markerimg = myParser.getAttributeValue(null, "img");
                String markersubdescr = myParser.getAttributeValue(null, "subdescr");
                double lat = Double.valueOf(markerlat);
                double lon = Double.valueOf(markerlon);
                int markid = context.getResources().getIdentifier(markermark, "drawable", getPackageName());
                int imgid = context.getResources().getIdentifier(markerimg, "drawable", getPackageName());
                //Метку со значком, которого нет в этой версии, пропускаем
                if (markid == 0 || imgid == 0) {
                    event = myParser.next();
                    continue;
                }
                Drawable mark = getResources().getDrawable(markid);
                GeoPoint point = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
                ExtendedOverlayItem marker = new ExtendedOverlayItem(markername, markerdescr, point, context);
                marker.setImage(getResources().getDrawable(imgid));
                marker.setMarker(mark);
                marker.setSubDescription(markersubdescr);

                if (markermark.contains("shop")) shoparr.add(marker);
                if (markermark.contains("trash")) trasharr.add(marker);
                if (markermark.contains("bus") || markermark.contains("parking") || markermark.contains("train") || markermark.contains("bicycle") || markermark.contains("port"))
                    transportarr.add(marker);
            }
            event = myParser.next();
        }

        // Only after the whole file parses are the overlays emptied and refilled, so a parse error
        // midway leaves the previous markers on the map.
        transportoverlay.removeAllItems();
        transportoverlay.addItems(transportarr);

        shopoverlay.removeAllItems();
        shopoverlay.addItems(shoparr);

        trashoverlay.removeAllItems();
        trashoverlay.addItems(trasharr);
        mapView.invalidate();

        in.close();
    }

    //Загрузка файла с данными, если надо и актуализация данных
    public void DownloadDynamicContent(boolean message) {
        // Online, it starts ContentDownloader for the language's file, and the task's completion
        // reloads the dynamic markers. Offline, it reloads them from the existing local copy.
        // message controls the toasts: false for the silent start-up refresh, true when the user
        // asked for the update.
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
            ContentDownloader downloader = new ContentDownloader();
            String url;
            if (message) {
                Toast.makeText(this, getResources().getString(R.string.markersloaded), Toast.LENGTH_LONG).show();
            }
            url = "https://hortmap.example/mobile-app/" + filename;
            downloader.execute(url);

        } else {
            if (message) {
                Toast.makeText(this, getResources().getString(R.string.noconnection), Toast.LENGTH_LONG).show();
            }
            try {
                LoadDynamicContent();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Диалог и меню включения-выключения показа категорий
    public void selectCatDialog() {
        // Category picker. Leaf boxes start from whether each overlay is currently on the map, and
        // the group boxes NatBox, HistBox, TourBox and AllBox are derived from their leaves.
        // Nothing changes on the map until Save, which applies each leaf box through
        // setOverlayState.
        AlertDialog.Builder b = new AlertDialog.Builder(ctw);
        b.setTitle(getResources().getString(R.string.markerselect));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.catselector, null);
        b.setView(layout);

        final CheckBox AllBox = (CheckBox) layout.findViewById(R.id.AllBox);
        final CheckBox StarBox = (CheckBox) layout.findViewById(R.id.StarBox);
        final CheckBox NatBox = (CheckBox) layout.findViewById(R.id.NatureBox);
        final CheckBox RockBox = (CheckBox) layout.findViewById(R.id.RockBox);
        final CheckBox BalBox = (CheckBox) layout.findViewById(R.id.BalBox);
        final CheckBox BeachBox = (CheckBox) layout.findViewById(R.id.BeachBox);
        final CheckBox RodnBox = (CheckBox) layout.findViewById(R.id.RodnBox);
        final CheckBox HistBox = (CheckBox) layout.findViewById(R.id.HistoryBox);
        final CheckBox CurBox = (CheckBox) layout.findViewById(R.id.WarBox);
        final CheckBox CultBox = (CheckBox) layout.findViewById(R.id.CultBox);
        final CheckBox TourBox = (CheckBox) layout.findViewById(R.id.TourBox);
        final CheckBox TransBox = (CheckBox) layout.findViewById(R.id.TransBox);
        final CheckBox SanBox = (CheckBox) layout.findViewById(R.id.SanBox);
        final CheckBox HotBox = (CheckBox) layout.findViewById(R.id.HotBox);
        final CheckBox ShopBox = (CheckBox) layout.findViewById(R.id.ShopBox);
        final CheckBox TrashBox = (CheckBox) layout.findViewById(R.id.TrashBox);

        //Проверяем присутствие каждой группы маркеров на карте и отмечаем для каждой из них соответствующую опцию
        StarBox.setChecked(mapView.getOverlays().contains(staroverlay));
        RockBox.setChecked(mapView.getOverlays().contains(rocksoverlay));
        BalBox.setChecked(mapView.getOverlays().contains(baloverlay));
        BeachBox.setChecked(mapView.getOverlays().contains(beachoverlay));
        RodnBox.setChecked(mapView.getOverlays().contains(rodnoverlay));
        CurBox.setChecked(mapView.getOverlays().contains(curoverlay));
        CultBox.setChecked(mapView.getOverlays().contains(cultoverlay));
        TransBox.setChecked(mapView.getOverlays().contains(transportoverlay));
        SanBox.setChecked(mapView.getOverlays().contains(recreationoverlay));
        HotBox.setChecked(mapView.getOverlays().contains(hoteloverlay));
        ShopBox.setChecked(mapView.getOverlays().contains(shopoverlay));
        TrashBox.setChecked(mapView.getOverlays().contains(trashoverlay));

        //Групповая галочка ставится, если отмечены все входящие в группу категории

        if (RockBox.isChecked() && BalBox.isChecked() && BeachBox.isChecked() && RodnBox.isChecked()) {
            NatBox.setChecked(true);
        }
        if (CurBox.isChecked() && CultBox.isChecked()) {
            HistBox.setChecked(true);
        }
        if (TransBox.isChecked() && SanBox.isChecked() && HotBox.isChecked() && ShopBox.isChecked() && TrashBox.isChecked()) {
            TourBox.setChecked(true);
        }
        if (NatBox.isChecked() && HistBox.isChecked() && TourBox.isChecked() && StarBox.isChecked()) {
            AllBox.setChecked(true);
        }

        //групповая галочка сбрасывается, если снята хотя бы одна из входящих
        if (!RockBox.isChecked() || !BalBox.isChecked() || !BeachBox.isChecked() || !RodnBox.isChecked()) {
            NatBox.setChecked(false);
        }
        if (!CurBox.isChecked() || !CultBox.isChecked()) {
            HistBox.setChecked(false);
        }
        if (!TransBox.isChecked() || !SanBox.isChecked() || !HotBox.isChecked() || !TrashBox.isChecked() || !HotBox.isChecked()) {
            TourBox.setChecked(false);
        }
        if (!NatBox.isChecked() || !HistBox.isChecked() || !TourBox.isChecked() || !StarBox.isChecked()) {
            AllBox.setChecked(false);
        }

        //Change on check
        LinearLayout catlayout = (LinearLayout) layout.findViewById(R.id.Layout);

        //Listener для автоматического выбора мастер-кнопки, если включены все типы маркеров или сброса её при выключении хотя бы одного типа
        CompoundButton.OnCheckedChangeListener Listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Если включены все маркера из категории
                if (RockBox.isChecked() && BalBox.isChecked() && BeachBox.isChecked() && RodnBox.isChecked()) {
                    NatBox.setChecked(true);
                }
                if (CurBox.isChecked() && CultBox.isChecked()) {
                    HistBox.setChecked(true);
                }
                if (TransBox.isChecked() && SanBox.isChecked() && HotBox.isChecked() && ShopBox.isChecked() && TrashBox.isChecked()) {
                    TourBox.setChecked(true);
                }
                if (NatBox.isChecked() && HistBox.isChecked() && TourBox.isChecked() && StarBox.isChecked()) {
                    AllBox.setChecked(true);
                }
                //Если выключен один или более маркеров категории
                if (!RockBox.isChecked() || !BalBox.isChecked() || !BeachBox.isChecked() || !RodnBox.isChecked()) {
                    NatBox.setChecked(false);
                }
                if (!CurBox.isChecked() || !CultBox.isChecked()) {
                    HistBox.setChecked(false);
                }
                if (!TransBox.isChecked() || !SanBox.isChecked() || !HotBox.isChecked() || !ShopBox.isChecked() || !TrashBox.isChecked()) {
                    TourBox.setChecked(false);
                }
                if (!NatBox.isChecked() || !HistBox.isChecked() || !TourBox.isChecked() || !StarBox.isChecked()) {
                    AllBox.setChecked(false);
                }
            }
        };

        //Назначаем слушатель всем чекбоксам лэйаута
        for (int i1 = 0; i1 < catlayout.getChildCount(); i1++) {
            // Only direct children of the layout whose class name contains "Box", which CheckBox
            // does, receive the listener.
            if (catlayout.getChildAt(i1).getClass().getName().contains("Box")) {
                ((CheckBox)catlayout.getChildAt(i1)).setOnCheckedChangeListener(Listener);
            }
        }

        //Мастер выключатель  - при его нажатии включаются и выключаются все типы
        AllBox.setOnCheckedChangeListener(null);
        AllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = ((CheckBox) v).isChecked();
                StarBox.setChecked(checked);
                RockBox .setChecked(checked);
                BalBox.setChecked(checked);
                BeachBox.setChecked(checked);
                RodnBox.setChecked(checked);
                CurBox.setChecked(checked);
                CultBox.setChecked(checked);
                TransBox.setChecked(checked);
                SanBox.setChecked(checked);
                HotBox.setChecked(checked);
                ShopBox.setChecked(checked);
                TrashBox.setChecked(checked);
                NatBox.setChecked(checked);
                HistBox.setChecked(checked);
                TourBox.setChecked(checked);
            }
        });

        //В зависимости от включения категорий, включаем/выключаем соответствующую групповую кнопку
        NatBox.setOnCheckedChangeListener(null);
        NatBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = ((CheckBox) v).isChecked();
                RockBox.setChecked(checked);
                BalBox.setChecked(checked);
                BeachBox.setChecked(checked);
                RodnBox.setChecked(checked);
            }
        });
        HistBox.setOnCheckedChangeListener(null);
        HistBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = ((CheckBox) v).isChecked();
                CurBox.setChecked(checked);
                CultBox.setChecked(checked);
            }
        });
        TourBox.setOnCheckedChangeListener(null);
        TourBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = ((CheckBox) v).isChecked();
                SanBox.setChecked(checked);
                TransBox.setChecked(checked);
                HotBox.setChecked(checked);
                TrashBox.setChecked(checked);
                ShopBox.setChecked(checked);
            }
        });

        // Closes every info window first, because setOverlayState will not hide an overlay whose
        // bubble is open.
        b.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Закрываем все балуны с информацией о категориях
                if (bubble.isOpen()) {
                    bubble.close();
                }
                if (simpleBubble.isOpen()) {
                    simpleBubble.close();
                }
                if (userBubble.isOpen()) {
                    userBubble.close();
                }
                //Включаем или выключаем показ - в зависимости от состояния чекбоксов
                setOverlayState(staroverlay, StarBox.isChecked());
                setOverlayState(rocksoverlay, RockBox.isChecked());
                setOverlayState(baloverlay, BalBox.isChecked());
                setOverlayState(beachoverlay, BeachBox.isChecked());
                setOverlayState(rodnoverlay, RodnBox.isChecked());
                setOverlayState(curoverlay, CurBox.isChecked());
                setOverlayState(cultoverlay, CultBox.isChecked());
                setOverlayState(transportoverlay, TransBox.isChecked());
                setOverlayState(recreationoverlay, SanBox.isChecked());
                setOverlayState(hoteloverlay, HotBox.isChecked());
                setOverlayState(shopoverlay, ShopBox.isChecked());
                setSimpleOverlayState(trashoverlay, TrashBox.isChecked());
                mapView.invalidate();
                dialog.dismiss();
            }
        });
        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    //Если оверлей включен и еще не отображен на карте - вставляем его
    public void setOverlayState(ItemizedOverlayWithBubble<ExtendedOverlayItem> overlay, boolean state) {
        // Adds the overlay when state is true and it is missing, and removes it when state is
        // false and it is present, so it is never added twice. Removal is skipped while the
        // overlay has an open bubble (bubbled id not -1), so callers close bubbles first.
        if (state && !mapView.getOverlays().contains(overlay)) {
            mapView.getOverlays().add(overlay);
            mapView.removeAllViewsInLayout();
            mapView.invalidate();
        }
        if (!state && mapView.getOverlays().contains(overlay) && (overlay.getBubbledItemId() == -1)) {
            mapView.getOverlays().remove(overlay);
            mapView.removeAllViewsInLayout();
            mapView.invalidate();
        }
    }

    //Упрощенный вариант для точно не пузырькового слоя (мусор)
    public void setSimpleOverlayState(ItemizedIconOverlay<OverlayItem> overlay, boolean state) {
        // Same add and remove rules as setOverlayState, for the icon-only trash overlay, which has
        // no bubble to check.
        if (state && !mapView.getOverlays().contains(overlay)) {
            mapView.getOverlays().add(overlay);
            mapView.removeAllViewsInLayout();
            mapView.invalidate();
        }
        if (!state && mapView.getOverlays().contains(overlay)) {
            mapView.getOverlays().remove(overlay);
            mapView.removeAllViewsInLayout();
            mapView.invalidate();
        }
    }

    //Сохранение текущего состояния карты
    public void SaveMapState() {
        //сохраняем положение карты, масштаб и режимы отображения
        SharedPreferences mapstate = getSharedPreferences("mapstate", MODE_PRIVATE);
        // Stores the zoom, the center as E6 integers, marksmode and the fullscreen flag in the
        // "mapstate" preferences.
        SharedPreferences.Editor ms = mapstate.edit();

        ms.putInt("zoom", mapView.getZoomLevel());
        ms.putInt("lat", mapView.getMapCenter().getLatitudeE6());
        ms.putInt("lon", mapView.getMapCenter().getLongitudeE6());
        ms.putInt("marksmode", markersmode);
        ms.putBoolean("fullscreen", fullscreen); //полноэкранный режим
        // commit writes synchronously, so the values are on disk before onPause or onStop
        // continues.
        ms.commit();
    }

    /**
     * Restores the zoom (default 15) and center (default 47.841035, 35.070182). marksmode is
     * applied only if it was saved earlier, so a first run keeps user markers hidden.
     */
    public void LoadMapState() { //читаем сохранённое состояние карты
        SharedPreferences mapstate = getSharedPreferences("mapstate", MODE_PRIVATE);
        mapController.setZoom(mapstate.getInt("zoom", 15));
        mapController.setCenter(new GeoPoint(mapstate.getInt("lat", 47841035), mapstate.getInt("lon", 35070182)));
        if (mapstate.contains("marksmode")) {
            SetMarkersMode(mapstate.getInt("marksmode", 0));
        }
    }

    /**
     * Saves each category's on-map state under a short key in the "cats" preferences.
     * LoadVisibleCats reads the same keys, so renaming a key on one side loses the saved choice.
     */
    public void SaveVisibleCats() {
        //сохраняем данные видимости каждой отдельной категории на карте в файл cats
        SharedPreferences cats = getSharedPreferences("cats", MODE_PRIVATE);
        SharedPreferences.Editor c = cats.edit();
        c.putBoolean("star", mapView.getOverlays().contains(staroverlay));
        c.putBoolean("rock", mapView.getOverlays().contains(rocksoverlay));
        c.putBoolean("bal", mapView.getOverlays().contains(baloverlay));
        c.putBoolean("beach", mapView.getOverlays().contains(beachoverlay));
        c.putBoolean("rodn", mapView.getOverlays().contains(rodnoverlay));
        c.putBoolean("gor", mapView.getOverlays().contains(goroverlay));
        c.putBoolean("cur", mapView.getOverlays().contains(curoverlay));
        c.putBoolean("cult", mapView.getOverlays().contains(cultoverlay));
        c.putBoolean("trans", mapView.getOverlays().contains(transportoverlay));
        c.putBoolean("san", mapView.getOverlays().contains(recreationoverlay));
        c.putBoolean("hot", mapView.getOverlays().contains(hoteloverlay));
        c.putBoolean("shop", mapView.getOverlays().contains(shopoverlay));
        c.putBoolean("trash", mapView.getOverlays().contains(trashoverlay));
        
        c.commit();
    }

    //При загрузке приложения читаем видимость ранее сохранённых категорий маркеров
    public void LoadVisibleCats() {
        // Missing keys default to true, so every category is shown on first launch. Must run after
        // CreateNatureLayer, because it adds the overlays built there.
        SharedPreferences cats = getSharedPreferences("cats", MODE_PRIVATE);
        
        setOverlayState(staroverlay, cats.getBoolean("star", true));
        setOverlayState(rocksoverlay, cats.getBoolean("rock", true));
        setOverlayState(baloverlay, cats.getBoolean("bal", true));
        setOverlayState(beachoverlay, cats.getBoolean("beach", true));
        setOverlayState(rodnoverlay, cats.getBoolean("rodn", true));
        setOverlayState(goroverlay, cats.getBoolean("gor", true));
        setOverlayState(curoverlay, cats.getBoolean("cur", true));
        setOverlayState(cultoverlay, cats.getBoolean("cult", true));
        setOverlayState(transportoverlay, cats.getBoolean("trans", true));
        setOverlayState(recreationoverlay, cats.getBoolean("san", true));
        setOverlayState(hoteloverlay, cats.getBoolean("hot", true));
        setOverlayState(shopoverlay, cats.getBoolean("shop", true));
        setSimpleOverlayState(trashoverlay, cats.getBoolean("trash", true));

    }

    //Вызов активности с детальной информацией об объекте
    public void ShowDetails(View v) {
        //Чтобы получить название, кликнутого объекта проходимся по ID иерархии и ищем вьюшку с заголовком
        View balloon = (View) v.getParent().getParent();
        // Takes the clicked view inside an info window and reads the title from the bubble_title
        // view two parents up, so the layout must keep that nesting depth. Reader is started with
        // the title and request code 5; a result code of 10 shows the no-details toast.
        String markername = ((TextView) balloon.findViewById(R.id.bubble_title)).getText().toString();
        Intent readerIntent = new Intent(getApplicationContext(), Reader.class);
        readerIntent.putExtra("title", markername);
        startActivityForResult(readerIntent, 5);
        //Статистика
        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Карта").setAction("Запрос деталей объекта '" + markername +"'").setLabel("Ruler").build());
    } //ShowDetails

    //Загрузка настроек
    public void getPrefs() {
        // Reads display settings from the default preferences and applies them at once.
        // Keep-screen-on and compass are stored for SetNavigationMode, the "markers" switch shows
        // or hides user markers, and the scale bar and zoom buttons follow their own switches.
        // Called from onCreate and from every onResume.
        final ImageButton zoominbtn = (ImageButton) findViewById(R.id.zoomin);
        final ImageButton zoomoutbtn = (ImageButton) findViewById(R.id.zoomout);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        screenOn = preferences.getBoolean("screenOn", true);
        compassEnabled = preferences.getBoolean("compassEnable", true);
        scaleBarEnabled = preferences.getBoolean("scaleBarEnable", false);
        zoomBarEnabled = preferences.getBoolean("zoomBarEnable", true);

        if (preferences.getBoolean("markers", false)) {
            SetMarkersMode(1);
        } else {
            SetMarkersMode(0);
        }

        if (scaleBarEnabled) {
            sbo.enableScaleBar();
        } else {
            sbo.disableScaleBar();
        }

        if (zoomBarEnabled) {
            zoominbtn.setVisibility(View.VISIBLE);
            zoomoutbtn.setVisibility(View.VISIBLE);
        } else {
            zoominbtn.setVisibility(View.GONE);
            zoomoutbtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the visible period to Google Analytics; onStop reports the matching stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Saves user markers, map state and categories again, after onPause has already saved them, so
     * the same state is written twice on a normal exit.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        //Сохраняем пользовательские маркеры
        try {
            SaveUserMarks();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SaveMapState();
        SaveVisibleCats();
    }

    @Override
    protected void onDestroy() {
        // Paired with registerReceiver in onCreate; only from here on do location broadcasts stop
        // reaching this activity.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Dispatches on resultCode only, never requestCode, so every started screen shares one set of
     * codes. 1 is a search hit, 0 nothing found, 10 no details, and 11 to 16 are menu actions. A
     * result without data is ignored, so a reply must carry an Intent to be acted on; leaving a
     * child screen with Back normally returns none.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        //Возврат с поиска
        if (resultCode == 1) {
            //Ставим метку
            extralat = Double.valueOf(data.getStringExtra("lat"));
            extralon = Double.valueOf(data.getStringExtra("lon"));
            extramark = data.getStringExtra("mark");
            RelativeLayout l2 = (RelativeLayout) findViewById(R.id.l2);
            l2.setVisibility(View.GONE);
            ShowDestination();
        }

        if (resultCode == 0) {
            Toast.makeText(context, getResources().getString(R.string.nothingfound), Toast.LENGTH_SHORT).show();
        }

        if (resultCode == 10) {
            Toast.makeText(context, getResources().getString(R.string.nodetails), Toast.LENGTH_SHORT).show();
        }
        //Выбор отображаемых маркеров
        if (resultCode == 11) {
            selectCatDialog();
        }
        //Загрузка трека из файла
        if (resultCode==12){
            // Offers the .gpx files under hortmap, where SaveGPX also writes. The chosen file is
            // shown with fromsave false, so the map centers on it.
            File mFile = new File(Environment.getExternalStorageDirectory()+"/hortmap/");
            FileDialog fd = new FileDialog(this, mFile);
            fd.setFileEndsWith(".gpx");
            fd.addFileListener(new FileDialog.FileSelectedListener() {
                public void fileSelected(File file) {
                    try {
                        ShowTrackFromGPX(file.getPath(), false);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            fd.showDialog();
        }

        if (resultCode == 13) {//Результат обновления меток
            // A refresh the user asked for; passing true reports the outcome in a toast.
            DownloadDynamicContent(true);
            Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Карта").setAction("Обновление набора меток").setLabel("DownloadDynamicContent").build());
        }

        if (resultCode == 14) { //Инструкция по использованию программы
            startActivity(new Intent(getApplicationContext(), Help.class));
        }

        if (resultCode == 15) { //Отображение правил приложения
            startActivity(new Intent(getApplicationContext(), Rules.class));
        }
        if (resultCode == 16) {//Информация о разработчике
            AboutBox.Show(this);
        }
    } //onActivityResult

    //long press menu
    @Override
    public boolean longPressHelper(final IGeoPoint p) {
        //Проверяем, не попали ли в пользовательский маркер
        final int sel = IsUserMarker(p);
        // On a user marker with no info window open, it offers edit, remove, coordinates and route
        // from or to for that marker. A long press on a user marker whose info window is open does
        // nothing. Elsewhere it offers add marker, coordinates, route from, route to and report
        // for the pressed point. It always returns false.
        if (sel != -1) {
            if (umo.getBubbledItemId() == -1){ //и если не инфовиндов - покажем варианты

                mapView.removeAllViewsInLayout();
                mapView.invalidate();
                AlertDialog.Builder b = new AlertDialog.Builder(ctw);
                //Header
                b.setTitle(getResources().getString(R.string.mark) + "\"" + umo.getItem(sel).getTitle() + "\"");
                CharSequence items[] = new CharSequence[]{getResources().getString(R.string.changemarker), getResources().getString(R.string.removemarker), getResources().getString(R.string.getcoords), getResources().getString(R.string.routefrom), getResources().getString(R.string.routeto)};
                b.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int element) {
                        if (element == 0) {
                            editItem(sel);
                        }
                        if (element == 1) {
                            remItem(sel);
                        }
                        if (element == 2) {
                            ShowCoords(umo.getItem(sel).getPoint());
                        }
                        if (element == 3) {
                            SetStart(umo.getItem(sel).getPoint());
                        }
                        if (element == 4) {
                            SetFinish(umo.getItem(sel).getPoint());
                        }//if
                    }// onClick()
                });
                b.create();
                b.show();
            }
        } else { //если мимо пользовательского маркера - показываем вызов меню
            AlertDialog.Builder b = new AlertDialog.Builder(ctw);
            b.setTitle(getResources().getString(R.string.mappoint));
            CharSequence items[] = new CharSequence[]{getResources().getString(R.string.setmarker), getResources().getString(R.string.getcoords), getResources().getString(R.string.routefrom), getResources().getString(R.string.routeto), getResources().getString(R.string.alert)};
            b.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int element) {
                    if (element == 0) {
                        AddPoint(p.getLatitudeE6(), p.getLongitudeE6());
                    }
                    if (element == 1) {
                        ShowCoords(p);
                    }
                    if (element == 2) {
                        SetStart(p);
                    }
                    if (element == 3) {
                        SetFinish(p);
                    }
                    if (element == 4) {
                        AlertMessage(p);
                    }
                }
            });
            b.create();
            b.show();
        }

        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Карта").setAction("Длинное нажатие").setLabel("LongPress").build());
        return false;
    } //longPressHelper

    //Расчет общей длины ломаной линейки
    public int GetDist() {
        // Sums distanceTo between consecutive ruler points as whole metres. With zero or one point
        // the result is 0.
        int dist = 0;
        if (points.size() > 0) {
            for (int i = 1; i < points.size(); i++) {
                dist += points.get(i).distanceTo(points.get(i - 1));
            }
        }
        return dist;
    }

    /**
     * Estimates track length from every tenth position. At indexes 10, 20 and so on, it measures
     * the straight line back to the position ten entries earlier and counts it only above 7 m.
     * With 25 positions there are two checks; segments of 12 m and 5 m add up to 12 m. Positions
     * after the last multiple of ten are not counted.
     */
    public float GetTrackLength() {
        float dist = 0;
        if (trackpoints.size() > 0) {
            for (int i = 1; i < trackpoints.size(); i++) {
                if (i % 10 == 0) { //Проверяем дистанцию из условной 10-секундной выборки
                    float checkdist = trackpoints.get(i).distanceTo(trackpoints.get(i - 10));
                    if (checkdist > 7) { //изменилось на больше чем 7 метров за 10 сек
                        dist += checkdist;
                    }
                }
            }
        }
        return dist;
    }

    //Отрисовка слоя для линейки
    public void RefreshDist() {
        // Shows the ruler length in the distance panel. Over 1000 m it is given in kilometres, so
        // 1500 becomes "1.5" plus the km suffix; otherwise in metres, so exactly 1000 reads as
        // 1000 m.
        String dist;
        double km = GetDist() / Double.valueOf(1000);

        if (GetDist() > 1000) {
            dist = String.valueOf(km) + getResources().getString(R.string.km);
        } else {
            dist = String.valueOf(GetDist()) + getResources().getString(R.string.m);
        }
        TextView distview = (TextView) findViewById(R.id.distance);
        distview.setText(dist);
    }

    //Режим линейки
    public void RulerOn() {
        // Creates fresh overlays over the nodes list and shows the distance panel. The path starts
        // empty and points added by singleTapUpHelper draw the line.
        nlo = new ItemizedIconOverlay<>(getApplicationContext(), nodes, null);
        myPath = new PathOverlay(Color.RED, this);
        Paint pathPaint = myPath.getPaint();
        pathPaint.setStrokeWidth(7f);
        pathPaint.setAntiAlias(true);
        myPath.setPaint(pathPaint);
        mapView.getOverlays().add(myPath);
        mapView.getOverlays().add(nlo);
        RelativeLayout disp = (RelativeLayout) findViewById(R.id.distpanel);
        disp.setVisibility(View.VISIBLE);
        ImageButton rulerbtn = (ImageButton) findViewById(R.id.ruler);
        rulerbtn.setImageResource(R.drawable.ruler_on);
        RefreshDist();
        mapView.invalidate();
        ruler = true;
    }

    /**
     * Clears all ruler state (overlays, lists and path), removes the overlays and nulls them, then
     * refreshes the panel to 0 before hiding it. RulerOn must run again before a tap can add
     * points.
     */
    public void RulerOff() {
        nlo.removeAllItems();
        myPath.clearPath();
        nodes.clear();
        points.clear();
        mapView.getOverlays().remove(myPath);
        mapView.getOverlays().remove(nlo);
        myPath = null;
        nlo = null;
        RefreshDist();
        RelativeLayout disp = (RelativeLayout) findViewById(R.id.distpanel);
        disp.setVisibility(View.GONE);
        ImageButton rulerbtn = (ImageButton) findViewById(R.id.ruler);
        rulerbtn.setImageResource(R.drawable.ruler);
        mapView.invalidate();
        ruler = false;
    }

    //Режим записи трека
    public void StartTrack() {
        // Begins a new recording. The previous recorded line and positions are discarded and a new
        // red line goes on the map. A partial wake lock keeps the CPU running, the track panel
        // appears and the distance resets. recording is set and the ongoing notification (id 1) is
        // posted. From here on updateReceiver appends every position.
        final ImageButton markbtn = (ImageButton) findViewById(R.id.mark);
        //clear the recording track, если имеется
        if (recTrack!=null){
            recTrack.clearPath();
            if (mapView.getOverlays().contains(recTrack)) {
                mapView.getOverlays().remove(recTrack);
            }
            recTrack = null;
            mapView.invalidate();
        }
        //clear the location recorded if any
        if (trackpoints!=null) trackpoints.clear();

        //запускаем режим записи
        recTrack = new PathOverlay(Color.RED, this);
        Paint pathPaint = recTrack.getPaint();
        pathPaint.setStrokeWidth(7f);
        pathPaint.setAntiAlias(true);
        recTrack.setPaint(pathPaint);
        mapView.getOverlays().add(recTrack);
        mapView.invalidate();
        markbtn.setImageResource(R.drawable.stop);
        //Включаем WakeLock чтобы навигационный трек записывался с выключенным экраном
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Either StopTrack button that ends the recording releases this lock. The neutral button
        // leaves it held, because recording continues.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hortmap:myWakelock");
        wakeLock.acquire();
        Toast.makeText(context, getResources().getString(R.string.trackstarted), Toast.LENGTH_SHORT).show();
        RelativeLayout t = (RelativeLayout) findViewById(R.id.trackpanel);
        t.setVisibility(View.VISIBLE);
        trackdist = 0;
        recording = true;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
    }

    /**
     * Asks for a track name. Save writes the positions to GPX in the background and ends
     * recording, but leaves the line on the map. Don't save clears the positions and the line. The
     * neutral button only closes the dialog, and recording goes on. Both ending buttons release
     * the wake lock, hide the track panel, reset the distance and cancel notification 1.
     */
    public void StopTrack() {
        final ImageButton markbtn = (ImageButton) findViewById(R.id.mark);
        //Окно с названием трека и его сохранением
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.savetrack));
        alert.setMessage(getResources().getString(R.string.trackname));
        final EditText input = new EditText(this);
        // The name becomes part of a file path, so the filter rejects input containing characters
        // such as / or ?.
        input.setFilters(new InputFilter[] {filter});
        input.setSingleLine(true);
        alert.setView(input);
        //Скрываем клавиатуру при нажатии энтера
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Enter only hides the keyboard; the dialog stays open until a button is pressed.
                if (event != null&& (event.getKeyCode() ==KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(input.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });

        alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String mytitle = input.getText().toString();
                //представляем трек в виде GPX файла и сохраняем его
                try {
                    // SaveGPX runs asynchronously. recording is set to false on this thread right
                    // after, so no later broadcast appends to trackpoints while it is being
                    // written.
                    MakeGPX(mytitle);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (TransformerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                if (navmode == 2) {
                    markbtn.setImageResource(R.drawable.rec);
                } else {
                    markbtn.setImageResource(R.drawable.rec_off);
                }
                wakeLock.release();
                RelativeLayout t = (RelativeLayout) findViewById(R.id.trackpanel);
                t.setVisibility(View.GONE);
                trackdist = 0;
                recording = false;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            }
        });
        alert.setNeutralButton(getResources().getString(R.string.comeback), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.dontsave), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Discarding clears both the stored positions and the line, so Back has nothing
                // recorded left to remove afterwards.
                trackpoints.clear();
                recTrack.clearPath();
                mapView.getOverlays().remove(recTrack);
                recTrack = null;
                mapView.invalidate();
                if (navmode == 2) {
                    markbtn.setImageResource(R.drawable.rec);
                } else {
                    markbtn.setImageResource(R.drawable.rec_off);
                }
                wakeLock.release();
                RelativeLayout t = (RelativeLayout) findViewById(R.id.trackpanel);
                t.setVisibility(View.GONE);
                trackdist = 0;
                recording = false;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                dialog.cancel();
            }
        });
        alert.show();
    }

    //Режим линейки - удаляем последнюю точку
    public void RemoveLastNode() {
        // Drops the last ruler point from the three parallel structures. The path is then cleared
        // and rebuilt from the remaining points rather than trimmed. Does nothing when there are
        // no points.
        if (!nodes.isEmpty()) {
            nodes.remove(nodes.size() - 1);
            points.remove(points.size() - 1);
            nlo.removeItem(nlo.size() - 1);
            myPath.clearPath();
            if (points.size() > 0) {
                for (int i = 0; i < points.size(); i++) {
                    myPath.addPoint(points.get(i));
                }
            }
            RefreshDist();
            mapView.invalidate();
        }
    }

    //Режим линейки - добавляем точку
    @Override
    public boolean singleTapUpHelper(IGeoPoint p) {
        // In ruler mode, each tap adds a node icon and a line point at the tapped place and
        // updates the total. Returns false in every mode.
        if (ruler) {
            GeoPoint gp = new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
            OverlayItem item = new OverlayItem("", "", gp);
            item.setMarker(circle);
            nodes.add(item);
            nlo.addItem(item);
            points.add(gp);
            myPath.addPoint(gp);
            mapView.invalidate();
            RefreshDist();
        }
        return false;
    }

    //Convert recorded track to GPX file
    public void MakeGPX(String title) throws ParserConfigurationException, TransformerException, IOException, SAXException {
        new SaveGPX().execute(title);
    }

    public void ShowTrackFromGPX(String filename, boolean fromsave) throws ParserConfigurationException, SAXException, IOException {
        // Starts LoadGPX with the path and the fromsave flag. fromsave true keeps the current
        // view; false centers on the track.
        new LoadGPX().execute(filename, fromsave);
    }

    //function to calculate distance between points from lat & long
    double distance_between(Location l1, Location l2) {
        // Great-circle distance in metres by the haversine formula, on a sphere of radius 6371 km.
        // dLat and dLon are already halved, so their squared sines are the haversine terms. Two
        // points 0.001 degrees of latitude apart come out at about 111 m.
        double R = 6371; // Радиус Земли в км

        double lat1 = l1.getLatitude();
        double lon1 = l1.getLongitude();
        double lat2 = l2.getLatitude();
        double lon2 = l2.getLongitude();
        double dLat = (lat2 - lat1) * Math.PI / 180 / 2;
        double dLon = (lon2 - lon1) * Math.PI / 180 / 2;
        double a = Math.sin(dLat) * Math.sin(dLat) + Math.sin(dLon) * Math.sin(dLon) * Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return 1000*R*c;
    }

    //Расчет данных трека на экране
    public void RefreshTrackData(){
        // Updates the track panel after a position has been appended. Elapsed time spans the first
        // to the last position, and speed uses only the last two: 50 m in 10 s is 5 m/s, shown as
        // round(18.0) = 18 km/h. At least one position must exist, which updateReceiver guarantees
        // by appending before calling this.
        long Duration = trackpoints.get(trackpoints.size()-1).getTime()-trackpoints.get(0).getTime(); //Общее время последней поездки

        long segmenttime; //Время на отрезке от прошлой до текущей точки трека
        if (trackpoints.size()>1) {
            segmenttime = (trackpoints.get(trackpoints.size()-1).getTime() - trackpoints.get(trackpoints.size()-2).getTime())/1000;
        } else segmenttime = 0;

        double segmentdist;
        if (trackpoints.size()>1) segmentdist = distance_between(trackpoints.get(trackpoints.size()-1), trackpoints.get(trackpoints.size()-2)); else segmentdist = 0;
        double segmentspeed;
        if (segmenttime!=0) segmentspeed = segmentdist/segmenttime; else segmentspeed = 0;
        int kmh;
        if (segmentspeed>0.5) kmh = (int) Math.round(segmentspeed*3.6); else kmh = 0; //скорость в м/с пересчитанная в км/ч

        // Formats elapsed milliseconds as hours:minutes:seconds. 3,725,000 ms gives 1 h, 62 - 60 =
        // 2 min and 3725 - 3720 = 5 s, shown as "01:02:05".
        String duration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Duration), TimeUnit.MILLISECONDS.toMinutes(Duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Duration)), TimeUnit.MILLISECONDS.toSeconds(Duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Duration)));

        String trspeed = String.valueOf(kmh)+" км/ч";

        //В длину трека идут только отрезки, пройденные со скоростью более 0,5 м/с
        if (trackpoints.size()>1 && segmentspeed>0.5) {
            double dd = distance_between(trackpoints.get(trackpoints.size()-2), trackpoints.get(trackpoints.size()-1)); //расстояние между двумя последними точками
            trackdist+=dd;
        }

        double km = trackdist /Double.valueOf(1000);
        int m = (int) Math.round(trackdist);
        String trackdistview;
        // Over 1000 m the length is shown as kilometres with three decimals, so 1234.6 m reads
        // 1.235; otherwise as rounded metres. String.format uses the default locale that onCreate
        // set, so the decimal separator may be a comma.
        if (trackdist>1000){
            trackdistview = String.format("%.3f", km) + getResources().getString(R.string.km);
        } else {
            trackdistview = String.valueOf(m)+ getResources().getString(R.string.m);
        }
        TextView timeview, speedview, distview;
        timeview = (TextView) findViewById(R.id.tracktime);
        speedview = (TextView) findViewById(R.id.trackspeed);
        distview = (TextView) findViewById(R.id.trackdist);
        timeview.setText(duration);
        speedview.setText(trspeed);
        distview.setText(trackdistview);
    }

    //Методы обработки пунктов меню маршрута
    void SetStart(IGeoPoint p) {
        // Stores the start as a new GeoPoint and redraws the A and B icons. The route is requested
        // when a finish already exists; otherwise the user is asked for a destination.
        startPoint = new GeoPoint(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
        RefreshRoutePoints();
        if (finishPoint != null) {
            DrawRoute();
        } else {
            Toast.makeText(context, getResources().getString(R.string.setdestination), Toast.LENGTH_SHORT).show();
        }
        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Маршрут").setAction("Отсюда").setLabel("SetStart").build());
    }

    /**
     * Stores the finish. While navigation is following and location is enabled, the start is
     * replaced by the current position, so "route here" means from where the user is. The route is
     * requested when a start exists.
     */
    void SetFinish(IGeoPoint p) {
        finishPoint = new GeoPoint(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
        if (navmode == 2) {
            if (myLocationOverlay.isMyLocationEnabled()) {
                startPoint = myLocationOverlay.getMyLocation();
            }
        }
        RefreshRoutePoints();
        if (startPoint != null) {
            DrawRoute();
        } else {
            Toast.makeText(context, getResources().getString(R.string.setstart), Toast.LENGTH_SHORT).show();
        }
        Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Маршрут").setAction("Сюда").setLabel("SetFinish").build());
    }

    //Перерисовка иконок начальной и конечной точек маршрута в соответствии с их назначением
    void RefreshRoutePoints() {
        // Rebuilds the A and B icons from startPoint and finishPoint, keeping rt and the overlay
        // in step.
        rt.clear();
        routepoints.removeAllItems();
        if (startPoint != null) {
            OverlayItem item1 = new OverlayItem("", "", startPoint);
            item1.setMarker(mark_A);
            rt.add(item1);
            routepoints.addItem(item1);
        }
        if (finishPoint != null) {
            OverlayItem item2 = new OverlayItem("", "", finishPoint);
            item2.setMarker(mark_B);
            rt.add(item2);
            routepoints.addItem(item2);
        }
        // Route mode starts even when only one end is set, so Back clears a half-set route too.
        routemode = true;
        mapView.invalidate();
    }

    //Рассчитываем маршрут по 2 точкам
    void DrawRoute() {
        // Asks for car, bicycle or foot, maps the choice to a routing profile and starts
        // UpdateRoadTask with the two ends. The dialog cannot be cancelled, so the user must pick
        // one. The list holds the current point objects; SetStart and SetFinish create new
        // GeoPoints instead of changing these.
        final ArrayList<GeoPoint> waypoints = new ArrayList<>();
        waypoints.add(startPoint);
        waypoints.add(finishPoint);
        AlertDialog.Builder b = new AlertDialog.Builder(ctw);
        b.setTitle(getResources().getString(R.string.routetype));
        CharSequence[] items = new CharSequence[]{getResources().getString(R.string.car), getResources().getString(R.string.bicycle), getResources().getString(R.string.foot)};
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int element) {
                if (element == 0) {
                    mWhichRouteProvider = GRAPHHOPPER_FASTEST;
                    new UpdateRoadTask().execute(waypoints);
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Маршрут").setAction("На автомобиле").setLabel("AutoRoute").build());
                }
                if (element == 1) {
                    mWhichRouteProvider = GRAPHHOPPER_BICYCLE;
                    new UpdateRoadTask().execute(waypoints);
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Маршрут").setAction("На велосипеде").setLabel("CycleRoute").build());
                }
                if (element == 2) {
                    mWhichRouteProvider = GRAPHHOPPER_PEDESTRIAN;
                    new UpdateRoadTask().execute(waypoints);
                    Tracker mTracker = ((MapApplication) getApplication()).getTracker(MapApplication.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Маршрут").setAction("Пешком").setLabel("FootRoute").build());
                }//if
            }// onClick()
        });
        b.create();
        b.setCancelable(false);
        b.show();
    } //DrawRoute

    //Progress dialog для рассчета маршрута
    private class UpdateRoadTask extends AsyncTask<Object, Void, Road> {
        /**
         * Computes a road off the UI thread while a modal spinner blocks input. The spinner is
         * created in onPreExecute and dismissed in onPostExecute after the result has been drawn.
         */
        ProgressDialog calc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            calc = new ProgressDialog(context);
            calc.setMessage(getResources().getString(R.string.gettingroute));
            calc.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            calc.setIndeterminate(true);
            calc.setCancelable(false);
            calc.setCanceledOnTouchOutside(false);
            calc.show();
        }

        @Override
        protected Road doInBackground(Object... params) {
            @SuppressWarnings("unchecked")
            ArrayList<GeoPoint> waypoints = (ArrayList<GeoPoint>) params[0];
            RoadManager roadManager;
            switch (mWhichRouteProvider) {
                case GRAPHHOPPER_FASTEST:
                    roadManager = new GraphHopperRoadManager(graphHopperApiKey);
                    break;
                case GRAPHHOPPER_BICYCLE:
                    roadManager = new GraphHopperRoadManager(graphHopperApiKey2);
                    ((GraphHopperRoadManager)roadManager).addRequestOption("vehicle=bike");
                    break;
                case GRAPHHOPPER_PEDESTRIAN:
                    roadManager = new GraphHopperRoadManager(graphHopperApiKey3);
                    ((GraphHopperRoadManager)roadManager).addRequestOption("vehicle=foot");
                    break;
                default:
                    return null;
            }
            return roadManager.getRoad(waypoints);
        }

        @Override
        protected void onPostExecute(Road result) {
            updateUIWithRoad(result);
            calc.dismiss();
        }
    } //UpdateRoadTask

    //Дополнительные функции рассчета маршрута
    void updateUIWithRoad(Road road) {

        // Replaces any previous route line. A null road, returned for an unsupported profile, only
        // removes the old line. Status 2 and above show a failure toast, yet the overlay is still
        // built from the road. Bicycle and foot routes are dashed (10 px on, 5 px off); every
        // route is blue and 7 px wide.
        if (route != null) {
            mapView.getOverlays().remove(route);
            route = null;
        }

        if (road == null)
            return;

        if (road.mStatus == 2) {
            Toast.makeText(context, getResources().getString(R.string.routefail), Toast.LENGTH_LONG).show();
        } else if (road.mStatus > 2) {
            Toast.makeText(context, getResources().getString(R.string.noroute), Toast.LENGTH_SHORT).show();
        }

        route = RoadManager.buildRoadOverlay(road, context);
        Paint pathPaint = route.getPaint();
        if (mWhichRouteProvider == GRAPHHOPPER_BICYCLE || mWhichRouteProvider == GRAPHHOPPER_PEDESTRIAN) {
            pathPaint.setPathEffect(new DashPathEffect(new float[]{10f, 5f}, 0));
        }
        pathPaint.setStrokeWidth(7f);
        pathPaint.setColor(Color.BLUE);
        pathPaint.setAntiAlias(true);
        route.setPaint(pathPaint);
        mapView.getOverlays().add(route);
        mapView.invalidate();

        // Localizes the library's summary text by replacing English unit tokens. "m," is replaced
        // only when "km," is absent, so a kilometre text is not changed twice. The result is then
        // wrapped with the distance prefix and the in-way suffix.
        String routeDesc = road.getLengthDurationText(-1);
        routeDesc = routeDesc.contains("km,")?routeDesc.replace("km,", getResources().getString(R.string.rkm)):routeDesc.replace("m,", getResources().getString(R.string.rm));
        routeDesc = routeDesc.contains("h ")?routeDesc.replace("h ", getResources().getString(R.string.rh)):routeDesc;
        routeDesc = routeDesc.contains("min")?routeDesc.replace("min", getResources().getString(R.string.rmin)):routeDesc;
        routeDesc = routeDesc.contains("sec")?routeDesc.replace("sec", getResources().getString(R.string.rsec)):routeDesc;
        routeDesc = new StringBuilder(routeDesc).insert(0, getResources().getString(R.string.distance)).toString();
        routeDesc = new StringBuilder(routeDesc).insert(routeDesc.length(), getResources().getString(R.string.inway)).toString();
        Toast.makeText(context, routeDesc , Toast.LENGTH_LONG).show();
    }

    /**
     * Forgets both ends, removes the A and B icons and the road line, and leaves route mode. Back
     * calls it while routemode is true.
     */
    void ClearRoute() {
        rt.clear();
        routepoints.removeAllItems();
        startPoint = finishPoint = null;
        if (route != null) {
            mapView.getOverlays().remove(route);
            route = null;
        }
        routemode = false;
        mapView.invalidate();
    }

    //Обработчики нажатий на иконки на маркерах
    public void GetRoute(View v) {
        // Climbs three parents from the clicked view to the info window and turns the window's
        // bottom center into a map point used as the route finish. A 300×150 window at screen
        // position (100, 400) gives pixel (250, 550).
        int[] viewnum = new int[2];
        viewnum[0] = 0;
        viewnum[1] = 0;
        View parent = (View) v.getParent().getParent().getParent();
        parent.getLocationOnScreen(viewnum);
        int bubbleheight = viewnum[1] + parent.getHeight();
        int centerx = viewnum[0] + parent.getWidth() / 2;
        IGeoPoint finpoint = mapView.getProjection().fromPixels(centerx, bubbleheight);
        SetFinish(finpoint);
    }

    /**
     * Same as GetRoute, for a layout where the info window sits two parents above the clicked
     * view.
     */
    public void GetRoute2(View v) {
        int[] viewnum = new int[2];
        viewnum[0] = 0;
        viewnum[1] = 0;
        View parent = (View) v.getParent().getParent();
        parent.getLocationOnScreen(viewnum);
        int bubbleheight = viewnum[1] + parent.getHeight();
        int centerx = viewnum[0] + parent.getWidth() / 2;
        IGeoPoint finpoint = mapView.getProjection().fromPixels(centerx, bubbleheight);
        SetFinish(finpoint);
    }

    /**
     * For the user-marker info window: takes the marker's own position instead of computing it
     * from the screen, and does nothing when no user info window is open.
     */
    public void GetRoute3(View v) {
        if (umo.getBubbledItemId() != -1) {
            GeoPoint finpoint = umo.getBubbledItem().getPoint();
            SetFinish(finpoint);
        }
    }

    /**
     * Opens the user-marker menu for the marker whose info window is open, with the same items and
     * indexes as the marker menu in longPressHelper.
     */
    public void UserMarkerMenu(View v) {
        if (umo.getBubbledItemId() != -1) {
            final int sel = umo.getBubbledItemId();
            AlertDialog.Builder b = new AlertDialog.Builder(ctw);
            b.setTitle(getResources().getString(R.string.mark) + "\"" + umo.getItem(sel).getTitle() + "\"");
            CharSequence items[] = new CharSequence[]{getResources().getString(R.string.changemarker), getResources().getString(R.string.removemarker), getResources().getString(R.string.getcoords), getResources().getString(R.string.routefrom), getResources().getString(R.string.routeto)};
            b.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int element) {
                    if (element == 0) {
                        editItem(sel);
                    }
                    if (element == 1) {
                        remItem(sel);
                    }
                    if (element == 2) {
                        ShowCoords(umo.getItem(sel).getPoint());
                    }
                    if (element == 3) {
                        SetStart(umo.getItem(sel).getPoint());
                    }
                    if (element == 4) {
                        SetFinish(umo.getItem(sel).getPoint());
                    }
                }
            });
            b.create();
            b.show();
        }
    } //UserMarkerMenu

    /**
     * Re-applies lang on every configuration change this activity receives, so resources keep the
     * chosen language rather than the system one.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config2 = new Configuration();
        config2.locale = locale;
        getBaseContext().getResources().updateConfiguration(config2, null);
    }

    //Методы режима поиска по  заданным координатам
    public void SearchSwitch() {

    }

    /**
     * Search result waiting to be shown: set in onActivityResult and read by ShowDestination.
     */
    private double extralat, extralon;
    private String extramark;
    //Запрещаем ввод служебных символов в название трека
    InputFilter filter = new InputFilter() {
        // A typed or pasted chunk that contains any of these characters is rejected whole.
        // Returning "" drops the entire insertion and returning null keeps it, so pasting "a/b"
        // inserts nothing.
        private String blockCharacterSet = "~#^|$%&*!:<>/?\"\\'";
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; source != null && i < end; i++) {
                if (blockCharacterSet.indexOf(source.charAt(i)) >= 0) return "";
            }
            return null;
        }
    };

    //Задача загрузки GPX-трека
    class LoadGPX extends AsyncTask<Object, String, String> {
        /**
         * Loads the first track of a GPX file off the UI thread and draws it as a red line,
         * replacing a track shown earlier from a file. The params are the path and the fromsave
         * flag. A returned string is an error that onPostExecute shows; null means success or an
         * exception that was already printed.
         */
        boolean FromSave;
        GPX gpx;
        GPXParser parser;
        Track track;
        String path;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(HortMap.this);
            progress.setMessage(getResources().getString(R.string.trackloading));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            try {

                gpx = new GPX();
                parser = new GPXParser();
                track = new Track();
                path = (String) params[0];
                FromSave = (Boolean) params[1];

                //Parse the track list on the external storage
                FileInputStream in = new FileInputStream(path);
                gpx = parser.parseGPX(in);

                // A file without tracks ends here with a message; otherwise only the first track
                // is used.
                if (gpx.getTracks() == null) return getResources().getString(R.string.notracks);
                track = (Track) gpx.getTracks().toArray()[0];

                //Чужой трек принимаем, только если его середина лежит в границах острова
                GeoPoint checkpoint1 = new GeoPoint(track.getTrackPoints().get(track.getTrackPoints().size() / 2).getLatitude(), track.getTrackPoints().get(track.getTrackPoints().size() / 2).getLongitude());
                if (!"Карта Хортицы +".equals(gpx.getCreator()) && !((checkpoint1.getLatitudeE6() / 1e6 > S) && (checkpoint1.getLatitudeE6() / 1e6 < N) && (checkpoint1.getLongitudeE6() / 1e6 < E) && (checkpoint1.getLongitudeE6() / 1e6 > W)))
                    return getResources().getString(R.string.wrongtrack);
                //Оверлеи и карту меняем только в потоке интерфейса
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trackshow){
                            mapView.getOverlays().remove(gpxtrack); //Убираем ранее показанный трек
                        }
                        gpxtrack = new PathOverlay(Color.RED, context);
                        Paint pathPaint = gpxtrack.getPaint();
                        pathPaint.setStrokeWidth(7f);
                        pathPaint.setAntiAlias(true);
                        gpxtrack.setPaint(pathPaint);
                        mapView.getOverlays().add(gpxtrack);

                        for (int i1 = 0; i1 < track.getTrackPoints().size(); i1++) {
                            GeoPoint newtrackpoint = new GeoPoint(track.getTrackPoints().get(i1).getLatitude(), track.getTrackPoints().get(i1).getLongitude());
                            gpxtrack.addPoint(newtrackpoint);
                        }
                        if (!FromSave) { //Если трек загружен не из сохранения - центрируемся на нём
                            // Zoom is capped at 15 before centring on the track's middle point;
                            // zoom levels of 15 and below are kept.
                            if (mapView.getZoomLevel()>15) {
                                mapController.setZoom(15);
                            }
                            mapController.animateTo(track.getTrackPoints().get(track.getTrackPoints().size() / 2).getLatitude(), track.getTrackPoints().get(track.getTrackPoints().size() / 2).getLongitude());
                        }
                        trackshow=true;
                    }
                });
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progress.dismiss();
            if (s != null) Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            mapView.invalidate();
        }
    }

    /**
     * Writes the recorded positions as one GPX track, with elevation and time per point, to
     * hortmap/<title>.gpx, overwriting any file of that name, then asks the media scanner to index
     * it. An empty title becomes a timestamp in the form yyyy-MM-dd HH_mm_ss.
     */
    class SaveGPX extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saving = new ProgressDialog(context);
            saving.setMessage(getResources().getString(R.string.tracksaving));
            saving.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            saving.setIndeterminate(true);
            saving.setCancelable(false);
            saving.setCanceledOnTouchOutside(false);
            saving.show();
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                GPX gpx = new GPX();
                GPXParser p = new GPXParser();
                Calendar cal = Calendar.getInstance();
                String mytitle = params[0];
                String backup = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(cal.getTime());
                if (mytitle.length()<1) mytitle=backup;

                Track t = new Track();
                ArrayList<Waypoint> tracks = new ArrayList<>();
                // Each point's time is shifted back by the default time-zone offset, for example
                // 7,200,000 ms at UTC+2. The offset is taken once, for the current moment, and
                // used for every point.
                int timezoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
                for (int i = 0; i < trackpoints.size(); i++) {
                    Waypoint pt = new Waypoint();
                    Date d=new Date();
                    d.setTime(trackpoints.get(i).getTime()-timezoneOffset);
                    pt.setLatitude(trackpoints.get(i).getLatitude());
                    pt.setLongitude(trackpoints.get(i).getLongitude());
                    pt.setElevation(trackpoints.get(i).getAltitude());
                    pt.setTime(d);
                    tracks.add(pt);
                }
                t.setTrackPoints(tracks);
                t.setName(mytitle);
                // The creator string that LoadGPX uses to recognise this app's own files.
                gpx.setCreator("Карта Хортицы +");
                gpx.addTrack(t);
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/hortmap/"+ mytitle + ".gpx");
                p.writeGPX(gpx, fos);
                fos.flush();
                fos.close();
                File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/"+ mytitle +".gpx");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    context.sendBroadcast(intent);
                } else {
                    Intent attemptUpdate = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    sendBroadcast(attemptUpdate);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            saving.dismiss();
        }
    }

    public static boolean downloadstatus = true;

    /**
     * Downloads the dynamic marker file in 1 KB chunks into a .tmp file beside the real one. Only
     * after the stream ends is the .tmp renamed over the real file, so a broken connection leaves
     * the previous file intact. Any exception ends the task without a message, and onPostExecute
     * reloads the markers either way, from the new file or the old one.
     */
    private class ContentDownloader extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Download the file
                InputStream input = new BufferedInputStream(url.openStream());
                //Качаем во временный файл, чтобы обрыв связи не испортил прежний
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/hortmap/data/" + filename + ".tmp");

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress((int) (total / 1024));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                File file = new File(Environment.getExternalStorageDirectory() + "/hortmap/data/" + filename);
                new File(file.getPath() + ".tmp").renameTo(file);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    context.sendBroadcast(intent);
                } else {
                    Intent attemptUpdate = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    sendBroadcast(attemptUpdate);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            //Переинициализируем
            try {
                HortMap.this.LoadDynamicContent();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles each UPDATE_MAP broadcast on the UI thread. With a position ("fixed" 1) inside the
     * box it switches to following from any other mode; outside the box it turns navigation off
     * and shows a dialog, or a toast once "don't show again" is ticked. Without a position it
     * falls back to search mode if navigation was on. While recording, every position is appended,
     * whether inside or outside the box.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context1, Intent intent) {
            int fixed = intent.getIntExtra("fixed", 0);
            if (fixed == 1) {
                longitude = intent.getDoubleExtra("long", 0);
                latitude = intent.getDoubleExtra("lat", 0);
                altitude = intent.getDoubleExtra("alt", 0);
                time = intent.getLongExtra("tm", 0);
                speed = intent.getFloatExtra("spd", 1);
                accuracy = intent.getFloatExtra("acc", 15);
                // The provider name is left empty; only position, altitude, time and speed are
                // carried.
                Location loc = new Location("");
                loc.setLongitude(longitude);
                loc.setLatitude(latitude);
                loc.setAltitude(altitude);
                loc.setTime(time);
                loc.setSpeed(speed);
                //Проверяем координаты и беспокоим пользователя при виде их за водой
                if (((latitude > S) && (latitude < N) && (longitude < E) && (longitude > W)) && navmode != 2) {
                    SetNavigationMode(2);
                }
                else if ((navmode != 0) && !(((latitude > S) && (latitude < N) && (longitude < E) && (longitude > W)))) {
                    SetNavigationMode(0);
                    final SharedPreferences preferences = getSharedPreferences("alertstate", MODE_PRIVATE);
                    if (!preferences.getBoolean("noshow", false)) {
                        View alertview = View.inflate(context1, R.layout.checkbox, null);
                        CheckBox nopref = (CheckBox) alertview.findViewById(R.id.checkbox);

                        nopref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The choice is stored as soon as the box is ticked, before OK is
                                // pressed.
                                preferences.edit().putBoolean("noshow", isChecked).commit();
                            }
                        });
                        nopref.setText(getResources().getString(R.string.noshow));
                        AlertDialog.Builder landalert = new AlertDialog.Builder(context1);
                        landalert.setTitle(getResources().getString(R.string.navoff));
                        landalert.setMessage(getResources().getString(R.string.notisland))
                                .setView(alertview)
                                .setCancelable(false)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        landalert.show();
                    } else {Toast.makeText(context1, getResources().getString(R.string.notislandoff), Toast.LENGTH_SHORT).show();
                    }
                }

                if (recording) {
                    //запись трека
                    trackpoints.add(loc);
                    GeoPoint trackpoint = new GeoPoint(latitude, longitude);
                    // recTrack exists whenever recording is true, because StartTrack creates it
                    // before setting the flag.
                    recTrack.addPoint(trackpoint);
                    mapView.invalidate();
                    RefreshTrackData();
                }
            } else {
                // Losing the position while navigating drops back to search mode; with navigation
                // off, nothing changes.
                if ((navmode != 0)) {
                   SetNavigationMode(3);
                }
            }
        }
    };
}
