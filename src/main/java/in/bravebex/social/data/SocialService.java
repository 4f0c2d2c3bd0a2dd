/*
 * Runs as a started Android service that turns request events from the EventBus into calls on a
 * ServiceSocialManager. onCreate registers with the default bus and then creates the manager from
 * the application context; onDestroy unregisters, releases the manager and clears the reference.
 * Between those two calls, each SocialRequestEvent posted on the bus reaches onEvent, which picks
 * a manager method from the event's request code and passes the event's extras along. Binding is
 * refused, and the service asks to be restarted if the system kills it.
 */
package in.bravebex.social.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.SocialRequestEvent;

public class SocialService extends Service
{
    private static final String logTag = SocialService.class.getSimpleName();
    /**
     * The process-wide default bus, so events must be posted to EventBus.getDefault() to reach
     * this service.
     */
    private final EventBus eventBus;
    /**
     * Null before onCreate and after onDestroy; onEvent checks this before dispatching.
     */
    private ServiceSocialManager socialManager;

    public SocialService()
    {
        this.eventBus = EventBus.getDefault();
        this.socialManager = null;
    }

    /**
     * Returning null means clients cannot bind, so the service runs only in the started state.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {

        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        HLog.debug(logTag, "onCreate");
        // register throws if this instance is already registered; the exception is printed and
        // creation continues, so the manager is still built.
        try
        {
            eventBus.register(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Uses the application context so the manager does not keep a reference to the service
        // itself.
        this.socialManager = new ServiceSocialManager(this.getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        HLog.debug(logTag, "onDestroy");
        try
        {
            eventBus.unregister(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Released only after unregistering, so the bus posts no further events to this service
        // once the manager is torn down.
        socialManager.release();
        socialManager = null;
        super.onDestroy();
    }

    /**
     * EventBus calls a method named onEvent on the thread that posted the event, so the manager's
     * work runs on that thread.
     */
    public void onEvent(SocialRequestEvent eventObject)
    {
        if(socialManager != null)
        {
            // dispatch by the event's request code (0 sign-in/profile and 9 feedback, as the launcher posts them)
            switch (eventObject.getRequestCode())
            {
                case 0:
                    this.socialManager.requestProfile(eventObject.getExtras());
                    break;
                case 2:
                    this.socialManager.requestComments(eventObject.getExtras());
                    break;
                case 3:
                    this.socialManager.requestCommentsTimeline(eventObject.getExtras());
                    break;
                case 1:
                    this.socialManager.logout();
                    break;
                case 6:
                    this.socialManager.requestResources(eventObject.getExtras());
                    break;
                case 7:
                    this.socialManager.requestEvents(eventObject.getExtras());
                    break;
                case 8:
                    this.socialManager.requestFriends(eventObject.getExtras());
                    break;
                case 9:
                    this.socialManager.requestFeedback(eventObject.getExtras());
                    break;
                case 10:
                    this.socialManager.requestReactionsSummary(eventObject.getExtras());
                    break;
                // Codes 4 and 5 share one manager method and differ only in the HTTP verb passed,
                // POST or DELETE.
                case 4:
                    this.socialManager.requestReactionAction(eventObject.getExtras(), "POST");
                    break;
                case 5:
                    this.socialManager.requestReactionAction(eventObject.getExtras(), "DELETE");
                    break;
                case 11:
                    this.socialManager.requestReactions(eventObject.getExtras());
                    break;
                case 12:
                    this.socialManager.requestSendResource(eventObject.getExtras());
                    break;
                // Any code outside 0 to 12 is ignored without notice.
                default:
                    break;

            }
        }

    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent; that is harmless here because the intent is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        HLog.debug(logTag, "onStartCommand");
        return START_STICKY;
    }

}
