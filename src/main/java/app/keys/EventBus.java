/*
 * Process-wide publish/subscribe registry that calls receivers on the main thread. Receivers are
 * kept per event class in a static map guarded by its own monitor. dispatch posts a message to a
 * main-looper Handler only if the class has a receiver set at that moment, so events with no
 * receivers are dropped, not queued. When the message is handled, deliver looks the receivers up
 * again and calls onEvent on each.
 */
package app.keys;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
   private static final Logger logger = LoggerFactory.getLogger(EventBus.class);
   /**
    * This monitor guards only singleton creation; the receivers map is synchronized on itself.
    */
   private static final Object lock = new Object();
   private static final Map<Class<?>, Set<EventReceiver>> receivers = new HashMap();
   private static EventBus instance;
   private final Handler handler;

   private EventBus(Context context) {
      this.handler = new Handler(context.getMainLooper()) {
         public void handleMessage(Message msg) {
            // If deliver finds no receivers, for example because all of them unregistered between
            // dispatch and handling, the message falls through to default Handler handling.
            if(!EventBus.handleDelivery(EventBus.this, (EventBus.EventDelivery)msg.obj)) {
               super.handleMessage(msg);
            }

         }
      };
   }

   public static EventBus getInstance(Context context) {
      synchronized(lock) {
         if(instance == null) {
            // The singleton keeps the application context; any context passed on later calls is
            // ignored.
            instance = new EventBus(context.getApplicationContext());
         }

         return instance;
      }
   }

   public void dispatch(Object event, Class<?> eventType) {
      synchronized(receivers) {
         Set receiverSet = receivers.get(eventType);
         if(receiverSet != null) {
            EventBus.EventDelivery delivery = new EventBus.EventDelivery();
            delivery.payload = event;
            delivery.eventType = eventType;
            Message msg = this.handler.obtainMessage(0, delivery);
            // Delivery is asynchronous, so dispatch returns before any receiver runs.
            this.handler.sendMessage(msg);
         }

      }
   }

   public void register(EventReceiver receiver, Class<?> eventType) {
      synchronized(receivers) {
         Set receiverSet = receivers.get(eventType);
         if(receiverSet == null) {
            receiverSet = new HashSet();
            receivers.put(eventType, receiverSet);
         }

         // Because this is a set, registering the same receiver twice has no effect, and it gets
         // one onEvent per event.
         receiverSet.add(receiver);
      }
   }

   public void unregister(EventReceiver receiver, Class<?> eventType) {
      synchronized(receivers) {
         Set receiverSet = receivers.get(eventType);
         if(receiverSet != null) {
            receiverSet.remove(receiver);
            if(receiverSet.isEmpty()) {
               // Removing empty sets keeps dispatch's null check equivalent to having no
               // receivers.
               receivers.remove(eventType);
            }
         }

      }
   }

   private boolean deliver(EventBus.EventDelivery event) {
      boolean dispatched = false;
      synchronized(receivers) {
         Set receiverSet = receivers.get(event.eventType);
         if(receiverSet != null && !receiverSet.isEmpty()) {
            dispatched = true;
            // The lock is reentrant on the main thread, so a receiver that registers or
            // unregisters from onEvent would change the set during iteration; iterating over a
            // copy avoids a ConcurrentModificationException.
            List receiversCopy = new ArrayList(receiverSet);
            // values are computed but not used
            event.eventType.getSimpleName();
            Integer.valueOf(receivers.size());
            Iterator iterator = receiversCopy.iterator();

            while(iterator.hasNext()) {
               EventReceiver receiver = (EventReceiver)iterator.next();
               // onEvent runs while the receivers monitor is held, so other threads calling
               // register, unregister or dispatch block until every receiver returns.
               receiver.onEvent(event.payload);
            }
         }

         return dispatched;
      }
   }

   public static boolean handleDelivery(EventBus bus, EventBus.EventDelivery delivery) {
      return bus.deliver(delivery);
   }

   private static class EventDelivery {
      public Object payload;
      public Class<?> eventType;

      private EventDelivery() {
      }
   }
}
