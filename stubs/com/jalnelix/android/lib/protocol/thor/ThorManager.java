/*
 * Stand-in for the maker's gateway client (Thor). A request is POSTed as JSON
 * ({"context": common params, "param": request}) to <gateway>/<scope>/<name>/<version>, the
 * gateway's base URL coming from the "thor.gateway" system property. The answer
 * {"status": {"code": 0, "message": ...}, "result": ...} is parsed with fastjson into the
 * callback's type; any other code, an HTTP error or no gateway set ends in onFailure. The gateway
 * itself is not rebuilt.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.executor.VExecutorManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ThorManager {
    private static final ThorManager instance = new ThorManager();
    private final ThorAdapteeManager adapteeManager = new ThorAdapteeManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThorManager getInstance() {
        return instance;
    }

    public ThorAdapteeManager getAdapteeManager() {
        return adapteeManager;
    }

    /**
     * The common params of every request: "uid" is the signed-in user's ("buyer.uid"), absent
     * when signed out.
     */
    public Map<String, Object> getContextParam(boolean encrypt, String scope, String name, String version) {
        Map<String, Object> params = new HashMap<>();
        String uid = System.getProperty("buyer.uid");
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                ThorApi api = method.getAnnotation(ThorApi.class);
                ThorBuilder builder = ThorBuilder.newThorBuilder().setScope(api.scope()).setName(api.name()).setVersion(api.version());
                ThorCallback<?> callback = null;
                for (Object arg : args == null ? new Object[0] : args) {
                    if (arg instanceof Map) {
                        builder.setRequest((Map<String, ?>) arg);
                    } else if (arg instanceof ThorCallback) {
                        callback = (ThorCallback<?>) arg;
                    }
                }
                executeAPIAsync(builder, callback);
                return null;
            }
        });
    }

    public void executeAPIAsync(final ThorBuilder builder, final ThorCallback callback) {
        VExecutorManager.INSTANCE.io().execute(new Runnable() {
            @Override
            public void run() {
                ThorStatus status = null;
                Object result = null;
                ThorException error = null;
                try {
                    JSONObject answer = JSON.parseObject(post(builder));
                    JSONObject statusJson = answer.getJSONObject("status");
                    status = new ThorStatus(statusJson == null ? -1 : statusJson.getIntValue("code"),
                            statusJson == null ? "no status" : statusJson.getString("message"));
                    if (status.code != 0) {
                        throw new ThorException("status " + status.code + ": " + status.message);
                    }
                    result = parseResult(answer.get("result"), callback == null ? Object.class : callback.resultType());
                } catch (ThorException e) {
                    error = e;
                } catch (Exception e) {
                    error = new ThorException(e.toString());
                }
                deliver(builder.callbackOnUI, callback, status, result, error);
            }
        });
    }

    private Object parseResult(Object result, Type type) {
        if (result == null) {
            return null;
        }
        if (type == String.class) {
            return result instanceof String ? result : JSON.toJSONString(result);
        }
        return JSON.parseObject(JSON.toJSONString(result), type);
    }

    @SuppressWarnings("unchecked")
    private void deliver(boolean onUI, final ThorCallback callback, final ThorStatus status, final Object result, final ThorException error) {
        if (callback == null) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(status, result);
                }
            }
        };
        if (onUI) {
            mainHandler.post(delivery);
        } else {
            delivery.run();
        }
    }

    private String post(ThorBuilder builder) throws Exception {
        String gateway = System.getProperty("thor.gateway");
        if (TextUtils.isEmpty(gateway)) {
            throw new ThorException("no gateway set (system property thor.gateway)");
        }
        Map<String, Object> body = new HashMap<>();
        body.put("context", getContextParam(true, builder.scope, builder.name, builder.version));
        body.put("param", builder.request == null ? new HashMap<String, Object>() : builder.request);
        HttpURLConnection connection = (HttpURLConnection) new URL(gateway + "/" + builder.scope + "/"
                + builder.name + "/" + builder.version).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ThorException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
