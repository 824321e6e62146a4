/*
 * Bridges a Flutter MethodChannel to TESALockLib, with each method name in onMethodCall mapped to
 * one library call. The reply is sent either at once or from a library callback when the work is
 * asynchronous. Library calls use the application context stored when the engine attaches. The
 * activity field follows the activity attach and detach callbacks and is read only for the
 * Bluetooth check. Cards are flattened into maps of strings, numbers and booleans so they can
 * cross the channel.
 */
package gr.galrilix.tesalocksplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratevio.bluetoothlowenergy.BLEManager;
import com.solravex.tesalocklibrary.LIBRARY_MODE;
import com.solravex.tesalocklibrary.LockOpenResponse;
import com.solravex.tesalocklibrary.SiteCard;
import com.solravex.tesalocklibrary.TESALockLib;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class TessaLocksPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  /**
   * Holds the card list most recently fetched by openDoor.
   */
  ArrayList<SiteCard> cardsDoor;
  private Activity activity;

  TESALockLib.CardsChangeReceiver cardsChangeReceiver;

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private Context context;
  private Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side uses, or its calls never reach this
    // handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "TessaLocksPlugin");
    channel.setMethodCallHandler(this);

    // The application context outlives activities, so library calls keep working across activity
    // changes. activity is set while one is attached and is read only by checkBluetooth.
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
    // Any name not listed below falls through to default and is answered with notImplemented.
    switch (call.method) {

      case "startScanning":
        TESALockLib.getInstance(context).startScanning(context);
        result.success(true);
        break;

      case "getAvailableCards":

          ArrayList<SiteCard> cardList = TESALockLib.getAvailableCards(context);

          ArrayList<Object> cards = new ArrayList<>();

          // Each SiteCard becomes a HashMap because the standard method codec carries only basic
          // values, lists and maps. Dates become epoch milliseconds, or null when unset, and
          // siteType is sent as its enum constant name.
          for (SiteCard tempCard : cardList) {

            HashMap<String, Object> card = new HashMap<>();

            // Card describeContents
            card.put("describeContents", tempCard.describeContents());

            // Card name
            card.put("name", tempCard.getCardName());

            // Card id
            card.put("id",tempCard.getId());

            // Id of the site the card belongs to
            card.put("siteId", tempCard.getSiteId());

            // Name of site of the card
            card.put("siteName", tempCard.getSiteName());

            // The site type of card
            card.put("siteType", tempCard.getSiteType().name());

            // The user the card is registered to
            card.put("userName", tempCard.getUserName());

            // Working from date of this card, in milliseconds
            card.put("workingFrom", tempCard.getWorkingFrom()!=null? tempCard.getWorkingFrom().getTime() : null);

            // Working until date of this card, in milliseconds
            card.put("workingUntil", tempCard.getWorkingUntil()!=null? tempCard.getWorkingUntil().getTime() : null);

            // Whether the card is valid
            card.put("isValid", tempCard.isValid());



            System.out.println(tempCard.describeContents());

            System.out.println(tempCard.getCardName());

            System.out.println( tempCard.getId());

            System.out.println( tempCard.getSiteName());

            System.out.println( tempCard.getSiteName());

            System.out.println( tempCard.getSiteType());

            System.out.println( tempCard.getUserName());

            System.out.println( tempCard.getWorkingFrom()!=null? tempCard.getWorkingFrom().getTime() : null);

            System.out.println(tempCard.getWorkingUntil()!=null? tempCard.getWorkingUntil().getTime() : null);

            System.out.println( tempCard.isValid());

            System.out.println("-------------------------------------");

            cards.add(card);
          }

          System.out.println(cardList.toString());

          // Dart receives a list of maps in library order, or an empty list when no card is
          // available.
          result.success(cards);


        break;

      case "getLoggedUserEmail":

        result.success(TESALockLib.getLoggedUserEmail(context));
        break;

      case "logout":

        // The reply is held back until the library callback fires, and its boolean is passed
        // through as true or false.
        TESALockLib.logout(context, new TESALockLib.OnWebserviceResponseReceivedListener() {
          @Override
          public void onWebserviceResponseReceived(boolean success) {
            if (success) {
              result.success(true);
            }
            else
              result.success(false);

          }
        });
        break;

      case "openDoor" :
        SiteCard card = null;
        cardsDoor = TESALockLib.getAvailableCards(context);
        // The last available card is used
        for (SiteCard c: cardsDoor){
          card = c;
        }
        TESALockLib lib=TESALockLib.getInstance(context);
        // Scanning starts before the open request and stops in the response handler, so each open
        // brackets its own scan.
        lib.startScanning(context);
        lib.openDoor(context, card, new TESALockLib.OnOpenResponseReceivedListener() {
          @Override
          public void OnOpenResponseReceived(String doorNameH, TESALockLib.RESULT openResult, LockOpenResponse.LockMessage lockMessage) {
            // The response is re-posted to the main looper because Flutter requires Result methods
            // to be called on the platform thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
              @Override
              public void run()
              {
                System.out.println("=-=-=-=-=-=-=-=-=-=-= TesaNative: doorNameH= "+ doorNameH + " || openResult= "+openResult.toString()+" || lockMessage= "+lockMessage.toString()   );
                lib.stopScanning(context);

                HashMap<String, Object> map = new HashMap<>();
                map.put("doorNameH", doorNameH);
                // Both enums cross the channel as ordinals, so the Dart side must list their
                // constants in the same order. Reordering either enum changes what each number
                // means.
                map.put("openResult", openResult.ordinal());
                map.put("lockMessage", lockMessage.ordinal());

                result.success(map);
              }
            });



          }
        });
        break;



      case "amILoggedIn":
        result.success(TESALockLib.amILoggedIn(context));
        break;



      case "tesaFirebase":
        String fcmToken = call.argument("fcmToken");
        TESALockLib.saveToken(context, fcmToken);
        result.success(fcmToken);
        break;

      case "emailVerification":

        String email = call.argument("email");
        String vCode = call.argument("verificationCode");
        // integrationID must be present, because a missing argument yields null and unboxing it to
        // int throws.
        int integrationID = call.argument("integrationID");

        TESALockLib.requestEmailVerification(context, email, vCode, integrationID, new TESALockLib.OnWebserviceResponseReceivedListener() {
          @Override
          public void onWebserviceResponseReceived(boolean success) {
            if(success){
              result.success(true);
            }
            else{
              result.success(false);
            }
          }
        });
        break;

      case "requestVarificationPass":

        String emailPass = call.argument("email");
        // This call takes only the email, with no context.
        TESALockLib.sendVerificationRequestCode( emailPass, new TESALockLib.OnWebserviceResponseReceivedListener() {
          @Override
          public void onWebserviceResponseReceived(boolean success) {
            if (success){
              result.success(true);
            }
            else {
              result.success(false);
            }
          }


        });
        break;


      case "mode":
        // isProduction must be present, because the if unboxes it. true selects PRODUCTION and
        // false selects TEST.
        Boolean prod = call.argument("isProduction");
        if (prod) {
          TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
        } else {
          TESALockLib.setMode(LIBRARY_MODE.TEST);
        }
        result.success(null);
        break;

      case "stopScanning":
        TESALockLib.getInstance(context).stopScanning(context);
        result.success(true);
        break;

      case "getKeysFromServer":
        // The reply waits for the remote refresh. On success the refreshed cards are only printed,
        // so Dart gets just true and must call getAvailableCards for the list. onError answers
        // false and drops errorDesc.
        TESALockLib.refreshCardsRemotely(context, new TESALockLib.onRefreshCardsRemotely() {
          @Override
          public void onRefresh() {
            ArrayList<SiteCard> cardList = TESALockLib.getAvailableCards(context);
            System.out.println(cardList.size());

            for (SiteCard tempCard : cardList) {
              System.out.println(tempCard.getCardName());

            }
            result.success(true);
          }

          @Override
          public void onError(String errorDesc) {
            result.success(false);
          }
        });
        break;

      case "checkBluetooth":
        // This uses activity rather than context, so null is passed whenever no activity is
        // attached.
        result.success(BLEManager.checkBluetoothStatusAndAsk(activity));
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handler stops incoming calls from reaching this instance after the engine
    // detaches.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // activity is null between a config-change detach and the reattach that sets it again.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }
}
