package com.norvilia.yungo.utils.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * RxJava 2 call adapters whose errors always have a message: an HTTP error reads
 * "HTTP &lt;code&gt; &lt;reason&gt;" (callers look for "401", "404"... in it), any other error without a
 * message gets its class name as one.
 */
public class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    private final RxJava2CallAdapterFactory original = RxJava2CallAdapterFactory.create();

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> adapter = original.get(returnType, annotations, retrofit);
        return adapter == null ? null : new RxCallAdapterWrapper<>(adapter);
    }

    private static final class RxCallAdapterWrapper<R> implements CallAdapter<R, Object> {
        private final CallAdapter<R, ?> wrapped;

        RxCallAdapterWrapper(CallAdapter<R, ?> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @Override
        public Object adapt(Call<R> call) {
            Object adapted = wrapped.adapt(call);
            if (adapted instanceof Observable) {
                return ((Observable<?>) adapted).onErrorResumeNext(
                        (Throwable throwable) -> Observable.error(withMessage(throwable)));
            }
            return adapted;
        }

        private static Throwable withMessage(Throwable throwable) {
            // HttpException's own message is already "HTTP <code> <reason>".
            if (throwable.getMessage() == null) {
                return new IOException(throwable.toString(), throwable);
            }
            return throwable;
        }
    }
}
