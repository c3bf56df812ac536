package com.briridor.virtuososdk.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A broadcast message handler class that processes a registered set of BaseBroadcastHandler objects.
 * Each handled message has its {@link BroadcastReceiver.PendingResult} passed to the Executor
 * processing the handler logic. When no registered broadcast handler matches a message,
 * it calls finish on the pending result.
 *
 */
public final class BroadcastReceiverMessageHandler {

    private final CnCThreadPoolExecutor _executor;
    private final int _maxConcurrency;
    private final Set<BaseBroadcastHandler> _messageHandlers =
            new ConcurrentHashSet<BaseBroadcastHandler>();

    /**
     * Creates a BroadcastReceiverMessageHandler with a maximum concurrency of 1.
     *
     */
    public BroadcastReceiverMessageHandler() {
        this(1);
    }

    /**
     * Creates a BroadcastReceiverMessageHandler with a maximum concurrency defined by the parameter
     * @param maxConcurrency The maximum concurrency for executing broadcast handlers.
     */
    public BroadcastReceiverMessageHandler(int maxConcurrency) {
        _maxConcurrency = Math.max(1, maxConcurrency);
        _executor = new CnCThreadPoolExecutor(1, _maxConcurrency , new CnCThreadFactory("msg_handler"));
    }

    /**
     * Called from a class derived from BroadcastReceiver.onReceive().
     * This will iterate the list of registered broadcast message handlers to assess if can handle
     * the intent for the message of the provided parameters. For each handler that can, it is passed
     * the intent and pendingResult for execution by the ThreadPoolExecutor. As handlers complete, when
     * all complete the PendingResult.finish() is called. Registering multiple handlers capable of processing
     * a particular intent is not advised.
     * <p>When passing broadcasts for execution by registered handlers, this method will dispatch to multiple
     * threads in the pool if {@link #BroadcastReceiverMessageHandler(int)} is instantiated with a
     * maxConcurrency parameter greater than 1. Care needs to be applied in terms of writing the
     * code executing the broadcasts in each handler to support concurrency and as-such
     * this should be set to 1 unless there is a valid reason for the broadcasts executed in each
     * handler to be handled concurrently.</p>
     *
     * @param context the context parameter passed from the onReceive call
     * @param aIntent the intent parameter passed from the onReceive call
     * @param result the PendingResult from the onReceive call
     */
    public void onReceive(@NonNull Context context, @NonNull final Intent aIntent,
                          BroadcastReceiver.PendingResult result) {
        CnCLogger.Log.dev("checking handlers[total:%s] for handling of : %s ",
                _messageHandlers.size(), aIntent);

        AtomicInteger finishCount = new AtomicInteger(1);

        for(BaseBroadcastHandler handler : _messageHandlers) {
            if (handler.canHandleIntent(aIntent)) {
                CnCLogger.Log.v("found handler[%s] for intent : %s",
                        handler.getClass().getSimpleName(), aIntent.getAction());
                _executor.submit(new MessageHandlerRunnable(handler, result,finishCount) {
                    @Override
                    Context getContext() {
                        return context;
                    }

                    @Override
                    Intent getIntent() {
                        return aIntent;
                    }
                });
            }
        }

        if(finishCount.decrementAndGet() == 0 ) {
            CnCLogger.Log.d("no handler found for intent : %s",aIntent);
            //didn't find a handler so finish the pending result here
            result.finish();
        }
    }

    /**
     * Adds a list of handlers to handle the set of intents specified in the BaseBroadcastHandler
     * objects to the internal message handlers set. Whenever an intent is received as part of an
     * onReceive call this will be passed to the handler to act upon.
     *
     * @param handlers a list of BaseBroadcastHandler objects
     */
    public void registerMessageHandler(BaseBroadcastHandler... handlers) {
        if(handlers != null) {
            CnCLogger.Log.v("Trying to add [%s] handlers.", handlers.length);

            int count = 0;
            for(int i = 0; i < handlers.length; i++ ) {
                BaseBroadcastHandler handler = handlers[i];
                if(_messageHandlers.add(handler)){
                    count++;
                    CnCLogger.Log.dev("Added handler[%s].",handler.getClass().getSimpleName());
                } else {
                    CnCLogger.Log.dev("Ignored handler[%s].",handler.getClass().getSimpleName());
                }
            }
            CnCLogger.Log.v("Managed to add [%s] handlers. Total registered now %s"
                    , count, _messageHandlers.size());
        }
    }

    /**
     * Removes a list of handlers from the internal message handlers set. Whenever the
     * <code>BroadcastReceiver.onReceive()</code> method is called, the message handlers set is checked
     * for handlers that can handle the intent received here.
     *
     * @param handlers a list of BaseBroadcastHandler objects
     */
    public void unregisterMessageHandler(BaseBroadcastHandler... handlers) {
        if(handlers != null) {
            CnCLogger.Log.v("Trying to remove [%s] handlers.", handlers.length);

            int count = 0;
            for(int i = 0; i < handlers.length; i++ ) {
                BaseBroadcastHandler handler = handlers[i];
                if(_messageHandlers.remove(handler)){
                    count++;
                    CnCLogger.Log.dev("removed handler[%s].",handler.getClass().getSimpleName());
                } else {
                    CnCLogger.Log.w("Failed removing handler[%s]. Registered????"
                            ,handler.getClass().getSimpleName());
                }
            }
            CnCLogger.Log.v("Managed to remove [%s] handlers. Total registered now %s"
                    , count, _messageHandlers.size());
        }
    }

    /**
     * Clears each registered handler and then the internal message handler set.
     */
    public void clear() {
        for (BaseBroadcastHandler handler : _messageHandlers) {
            handler.clear();
        }
        _messageHandlers.clear();
    }

    /**
     * <p>A BaseBroadcastHandler is a class for creating broadcast message handlers that
     processes a set of integers. Integers are set based on the broadcast intents that are provided to
     the BaseBroadcastHandler's constructor or subsequent calls to
     {@link #registerIntent(Intent...)}. This integer set is used to determine if this
     handler can process provided Intent representing a possible message to be handled by this Handler.
     The intents are checked using the intent.filterHashCode() value.</p>
     *
     * <p>When constructing a BaseBroadcastHandler, an optional component can be provided.
     * It is set as the Component on any provided intents that have no component yet.</p>
     */
    public static abstract class BaseBroadcastHandler {
        private final Set<Integer> _handledIntentCodes = new ConcurrentHashSet<Integer>();
        private final ComponentName _component;

        /**
         * Constructs a BaseBroadcastHandler with a given target component and returns it
         * @param component the target component the handler will register (optional)
         * @param intents the intent actions the handler will register for
         */
        public BaseBroadcastHandler(ComponentName component, Intent... intents ) {
            super();
            CnCLogger.Log.dev("Constructing");
            _component = component;
            registerIntent(intents);
        }

        /**
         * Constructs a BaseBroadcastHandler with a given target component class and returns it.
         * @param context the context for use in the call to create the component
         * @param component target component of broadcast (optional)
         * @param intents the intent actions the handler will register for
         */
        public BaseBroadcastHandler(@NonNull Context context, @NonNull Class<?> component, Intent... intents ) {
            this(new ComponentName(context,component),intents);
        }

        /**
         * Constructs a BaseBroadcastHandler and returns it
         *
         * @param intents the intent actions the handler will register for
         */
        public BaseBroadcastHandler(Intent... intents ) {
            this(null,intents);
        }

        /**
         * A final method calling the abstract handleMessage method if a registered integer can be
         * found for the intent hashcode. This hash is from {@link Intent#filterHashCode()}.
         *
         * @param context the Context passed from BroadcastReceiver.onReceive
         * @param intent the Intent passed from BroadcastReceiver.onReceive
         */
        private final void handleReceive(Context context, Intent intent) {
            if(intent == null) {
                CnCLogger.Log.d("%s Cannot handle a null intent", this.getClass().getSimpleName());
                return;
            }

            int hash = intent.filterHashCode();
            if(!_handledIntentCodes.contains(hash)) {
                CnCLogger.Log.w("%s intent hashcode [%s] for %s is not registered.",
                        this.getClass().getSimpleName(), hash,intent.getAction());
                return;
            }

            CnCLogger.Log.dev("intent hashcode [%s] okay, calling impl [%s] to handle message for %s .",
                    hash, this.getClass().getSimpleName(), intent.getAction());
            handleMessage(context, intent);
            CnCLogger.Log.dev("intent hashcode [%s] %s handled by %s.",
                    hash,intent.getAction(),this.getClass().getSimpleName());
        }


        /**
         * Adds an array of intents to the internal set. This is done using the
         * <code>Intent.filterHashCode()</code> method
         *
         * @param intents the intents to add to the hash code set.
         */
        public void registerIntent( Intent... intents ) {
            if(intents != null){
                CnCLogger.Log.v("%s Trying to add [%s] intents." ,
                        this.getClass().getSimpleName(), intents.length);

                int count = 0;
                for(int i = 0; i < intents.length; i++ ) {
                    Intent intent = intents[i];
                    if (intent.getComponent() == null) {
                        intent.setComponent(_component);
                    }
                    int hash = intent.filterHashCode();
                    if(_handledIntentCodes.add(hash)) {
                        count++;
                        CnCLogger.Log.dev("%s Added hash[%s] for %s." ,
                                this.getClass().getSimpleName(), hash, intent);
                    } else {
                        CnCLogger.Log.dev("%s Ignored hash %s for %s." ,
                                        this.getClass().getSimpleName(), hash, intent);
                    }
                }
                CnCLogger.Log.v("%s Managed to add [%s] intents." , this.getClass().getSimpleName(), count);
            }
        }

        /**
         * Removed an array of intents from the internal set. This is done using the
         * <code>Intent.filterHashCode()</code> method
         *
         * @param intents the intents to remove from the hash code set.
         */
        public void unregisterIntent( Intent... intents ) {
            if(intents != null) {
                CnCLogger.Log.v("%s Trying to remove [%s] intents." ,
                        this.getClass().getSimpleName(), intents.length);

                int count = 0;
                for(int i = 0; i < intents.length; i++ ) {
                    Intent intent = intents[i];
                    if (intent.getComponent() == null) {
                        intent.setComponent(_component);
                    }
                    int hash = intent.filterHashCode();
                    if(_handledIntentCodes.remove(hash)) {
                        count++;
                        CnCLogger.Log.dev("%s removed hash[%s] for %s." ,
                                this.getClass().getSimpleName(), hash, intent);
                    } else {
                        CnCLogger.Log.w("%s Failed removing hash[%s] for %s. Registered????" ,
                                this.getClass().getSimpleName(), hash, intent);
                    }
                }
                CnCLogger.Log.v("%s Managed to remove [%s] intents." , this.getClass().getSimpleName(), count);
            }
        }

        /**
         * Clear the integer hash code set.
         */
        public void clear() {
            _handledIntentCodes.clear();
        }

        /**
         * Checks if the passed in Intent can be handled by this BaseBroadcastHandler. This
         * uses the <code>Intent.filterHashCode()</code> method and is used by the calling
         * BroadcastReceiver's <code>onReceive()</code> method.
         *
         * @param aIntent an intent received in the BroadcastReceivers onReceive method
         * @return boolean if the message can be handled
         */
        public boolean canHandleIntent(Intent aIntent) {
            if( aIntent == null ) {
                CnCLogger.Log.w("%s intent is null - cannot handle."
                        ,this.getClass().getSimpleName());
                return false;
            }
            int hash = aIntent.filterHashCode();
            if(!_handledIntentCodes.contains(hash)) {
                CnCLogger.Log.v("%s cannot handle %s with code: %s."
                        , this.getClass().getSimpleName(), aIntent, hash);
                return false;
            }
            return true;
        }

        /**
         * Called from the internal final handleReceive method if the intent can
         * be handled by this handler.
         * This class must implement the callback that will process the intent message.
         *
         * @param context the onReceive() passed context argument
         * @param intent the onReceive() passed intent object
         */
        protected abstract void handleMessage(Context context, Intent intent);
    }

    /**
     * Abstract runnable for passing each intent and parent pending result for each wrapped in
     * a runnable for execution by the internal ThreadPoolExecutor.
     */
    abstract class MessageHandlerRunnable implements Runnable {

        private BaseBroadcastHandler baseBroadcastHandler;

        private BroadcastReceiver.PendingResult pendingResult;

        private AtomicInteger closeCount;

        /**
         * Creates a MessageHandlerRunnable with the intent, result and context to be handled by the
         * BaseBroadcastHandler's <code>handleReceive</code> method which in turn calls the
         * handler's internal <code>handleMessage()</code> method.
         *  @param baseBroadcastHandler The BaseBroadcastHandler to process the broadcast
         * @param result the result passed to the parent BroadcastReceiver's <code>onReceive</code> method
         * @param aCloseCount counter instance for sync on closing
         */
        private MessageHandlerRunnable(@NonNull BaseBroadcastHandler baseBroadcastHandler,
                                       @NonNull BroadcastReceiver.PendingResult result, AtomicInteger aCloseCount) {
            this.baseBroadcastHandler = baseBroadcastHandler;
            this.pendingResult = result;
            this.closeCount = aCloseCount;
            //pre increment counter to "lock" close count so that we don't mistakenly close the
            //pending result prematurely
            this.closeCount.incrementAndGet();
        }

        /**
         * Called by the ThreadPoolExecutor to process the intent.
         */
        @Override
        public void run() {
            CnCLogger.Log.v("trying task for [%s] handler."
                    ,baseBroadcastHandler.getClass().getSimpleName());
            try {
                baseBroadcastHandler.handleReceive(getContext(), getIntent());
            } catch (Throwable t) {
                CnCLogger.Log.e("handler[%s] failed handling intent: %s"
                        , baseBroadcastHandler.getClass().getSimpleName(), getIntent().getAction(), t);
            } finally {
                try {
                    //finish the pending result once the last task for it completes
                    if (closeCount.decrementAndGet() == 0 ) {
                        CnCLogger.Log.v("Finishing pending result " + pendingResult.toString());
                        pendingResult.finish();
                    }
                } catch (IllegalStateException e) {
                    CnCLogger.Log.w("Illegal state on broadcast finishing broadcast receiver");
                }
            }
        }

        /**
         * Abstract method implemented when instantiating the MessageHandlerRunnable. Used to return
         * the Intent to process by the containing runnable.
         *
         * @return  the broadcast message Intent passed to the runnable
         */
        abstract Intent getIntent();

        /**
         * Abstract method implemented when instantiating the MessageHandlerRunnable. Used to return
         * the Context that the handler is processing.
         *
         * @return the Context of the broadcast passed to the runnable
         */
        abstract Context getContext();
    }
}
