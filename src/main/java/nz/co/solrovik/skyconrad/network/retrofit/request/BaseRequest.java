/*
 * Runs a network call as a template. getData builds a service from the subclass's headers, base
 * URL and service class, then asks the subclass for the call. It checks the raw reply, converts it
 * with dealWithResponse and passes any error to handleError. The call runs on the io scheduler,
 * and its result is delivered on the Android main thread.
 */
package nz.co.solrovik.skyconrad.network.retrofit.request;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import nz.co.solrovik.skyconrad.network.retrofit.exception.DataFormatException;
import nz.co.solrovik.skyconrad.network.retrofit.exception.EmptyDataException;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.RetrofitUtil;

import timber.log.Timber;

public abstract class BaseRequest<T, R, M> {

    BaseRequest() {}

    /**
     * The breadcrumb and the service are created when getData is called, not when the Single is
     * subscribed. Each call builds a fresh service, so a retry in a subclass starts over.
     */
    public Single<M> getData() {
        T endPoint = getEndpoint();

        LogUtils.leaveBreadcrumb(getClass().getSimpleName());

        // onErrorResumeNext comes after flatMap, so handleError also receives the
        // DataFormatException and EmptyDataException raised in handleResponse, not only call
        // failures.
        return getEndpoint(endPoint)
                .flatMap(this::emitResponse)
                .onErrorResumeNext((err) -> handleError(err))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    T getEndpoint() {
        return RetrofitUtil.getService(getHeaders(), getBaseUrl(), getServiceClass());
    }

    protected abstract Map<String, String> getHeaders();

    protected abstract String getBaseUrl();

    protected abstract Class<T> getServiceClass();

    protected abstract Single<R> getEndpoint(T service);

    private Single<M> emitResponse(R raw) {
        return Single.create(emitter -> handleResponse(raw, emitter));
    }

    /**
     * A null raw reply fails with EmptyDataException, and a null converted result fails with
     * DataFormatException. An empty list still succeeds and is only logged.
     */
    private void handleResponse(R raw, SingleEmitter emitter) throws Exception {
        if (raw != null) {
            M result = dealWithResponse(raw);
            if (result != null) {
                Timber.d("getData success return");
                if(result instanceof List){
                    if(((List) result).isEmpty()) {
                        LogUtils.logException(new Throwable("get empty list"));
                    }
                }
                emitter.onSuccess(result);
            } else {
                Timber.d("getData parse error");
                LogUtils.logException(new Throwable("getData parse error"));
                emitter.onError(new DataFormatException());
            }

        } else {
            Timber.d("getData error");
            LogUtils.logException(new Throwable("getData error"));
            emitter.onError(new EmptyDataException());
        }
    }

    protected abstract M dealWithResponse(R response);

    /**
     * By default this passes the error on unchanged; subclasses override it to retry.
     */
    Single handleError(Throwable err) {
        return Single.error(err);
    }
}
