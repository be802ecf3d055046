package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.FieldMap;
import com.sankuai.meituan.retrofit2.http.FormUrlEncoded;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.HeaderMap;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.meituan.retrofit2.http.Query;
import com.sankuai.meituan.retrofit2.http.QueryMap;
import com.sankuai.meituan.retrofit2.http.Url;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Retrofit-style HTTP client library (outside code, not served by any registry): only the members the
 * project calls, making real calls over HttpURLConnection.
 */
public class Retrofit {
    private final String baseUrl;
    private final RawCall.Factory callFactory;
    private final List<Converter.Factory> converterFactories;
    private final List<Interceptor> interceptors;

    private Retrofit(Builder builder) {
        baseUrl = builder.baseUrl;
        callFactory = builder.callFactory;
        converterFactories = builder.converterFactories;
        interceptors = builder.interceptors;
    }

    /** A proxy of the service interface: each method builds a request from its http annotations. */
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                Type bodyType = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                return new HttpCall<>(buildRequest(method, args == null ? new Object[0] : args), bodyType);
            }
        });
    }

    private static String encode(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private Request buildRequest(Method method, Object[] args) throws IOException {
        Request.Builder builder = new Request.Builder();
        String httpMethod = "GET";
        String path = "";
        if (method.getAnnotation(GET.class) != null) {
            path = method.getAnnotation(GET.class).value();
        } else if (method.getAnnotation(POST.class) != null) {
            httpMethod = "POST";
            path = method.getAnnotation(POST.class).value();
        }
        if (method.getAnnotation(Headers.class) != null) {
            for (String header : method.getAnnotation(Headers.class).value()) {
                int colon = header.indexOf(':');
                builder.addHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        StringBuilder query = new StringBuilder();
        StringBuilder form = null;
        RequestBody body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Url) {
                    path = String.valueOf(args[i]);
                } else if (annotation instanceof Body) {
                    body = (RequestBody) args[i];
                } else if (annotation instanceof Query && args[i] != null) {
                    query.append(query.length() == 0 ? "" : "&").append(encode(((Query) annotation).value()))
                            .append('=').append(encode(args[i]));
                } else if (annotation instanceof QueryMap && args[i] != null) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
                        query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=')
                                .append(encode(entry.getValue()));
                    }
                } else if (annotation instanceof HeaderMap && args[i] != null) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
                        builder.addHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                } else if (annotation instanceof FieldMap && args[i] != null) {
                    form = form == null ? new StringBuilder() : form;
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
                        form.append(form.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=')
                                .append(encode(entry.getValue()));
                    }
                }
            }
        }
        if (method.getAnnotation(FormUrlEncoded.class) != null) {
            body = RequestBodyBuilder.build((form == null ? "" : form.toString()).getBytes(StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded");
        }
        String url = new URL(new URL(baseUrl), path).toString();
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return builder.url(url).method(httpMethod, body).build();
    }

    private class HttpCall<T> implements Call<T> {
        private final Request request;
        private final Type bodyType;

        HttpCall(Request request, Type bodyType) {
            this.request = request;
            this.bodyType = bodyType;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Response<T> execute() throws IOException {
            RawResponse raw = proceed(0, request);
            T body = null;
            if (raw.code() >= 200 && raw.code() < 300 && raw.body() != null) {
                if (bodyType == ResponseBody.class) {
                    body = (T) raw.body();
                } else {
                    body = (T) converterFactories.get(0).responseBodyConverter(bodyType).convert(raw.body());
                }
            }
            return new Response<>(raw.url(), raw.code(), raw.reason(), raw.headers(), body);
        }

        private RawResponse proceed(final int index, Request current) throws IOException {
            if (index == interceptors.size()) {
                return callFactory.get(current).execute();
            }
            final Request chained = current;
            return interceptors.get(index).intercept(new Interceptor.Chain() {
                @Override
                public Request request() {
                    return chained;
                }

                @Override
                public RawResponse proceed(Request request) throws IOException {
                    return HttpCall.this.proceed(index + 1, request);
                }
            });
        }

        @SuppressWarnings("MethodDoesntCallSuperMethod")
        @Override
        public Call<T> clone() {
            return new HttpCall<>(request, bodyType);
        }
    }

    public static class Builder {
        private String baseUrl;
        private RawCall.Factory callFactory;
        private final List<Converter.Factory> converterFactories = new ArrayList<>();
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder callFactory(RawCall.Factory callFactory) {
            this.callFactory = callFactory;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            converterFactories.add(factory);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Retrofit build() {
            if (callFactory == null) {
                callFactory = com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory.create();
            }
            return new Retrofit(this);
        }
    }
}
