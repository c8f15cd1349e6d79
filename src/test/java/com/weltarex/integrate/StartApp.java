package com.weltarex.integrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.weltarex.service.SmbPlayFileService;
import com.weltarex.util.SmbFileUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does the hosts' part. It launches SDK_Runtime as Android does, starts the
 * service it asks for, then, as DCloud's runtime and Crosswalk would, hands each line of the file
 * -Dcalls ("Target.method [JSON array of arguments]") to a plug-in or page object and prints what
 * comes back, keeping the main looper running for -Dwait seconds.
 * Run: mvn -q test -Dtest=StartApp -Dcalls=FILE -Dwait=SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Map<String, Object> targets = new HashMap<String, Object>();
    private Activity activity;
    private IWebview webview;
    private Handler handler;

    @Test
    public void start() throws Exception {
        activity = Robolectric.buildActivity(SDK_Runtime.class).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(SmbPlayFileService.class, service).create();
        System.out.println("SmbPlayFileService serves http://" + SmbFileUtil.ip + ":" + SmbFileUtil.port + "/");

        webview = new IWebview() {
            @Override
            public void onCallback(String callbackId, int status, String message, boolean keepCallback) {
                System.out.println("callback " + callbackId + " status " + status + (keepCallback ? " kept: " : ": ") + message);
            }
        };
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message " + msg.what + ": " + msg.obj);
            }
        };
        String calls = System.getProperty("calls");
        if (calls != null && !calls.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(calls))) {
                if (!line.trim().isEmpty()) {
                    call(line.trim());
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("wait", "0"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        String targetName = name.substring(0, name.indexOf('.'));
        String methodName = name.substring(name.indexOf('.') + 1);
        Object target = targets.get(targetName);
        if (target == null) {
            target = create(targetName);
            targets.put(targetName, target);
        }
        Object result;
        if (target instanceof StandardFeature) {
            result = target.getClass().getMethod(methodName, IWebview.class, JSONArray.class).invoke(target, webview, args);
        } else {
            Method method = null;
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length()) {
                    method = m;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) {
                    values[i] = args.getInt(i);
                } else if (types[i] == long.class) {
                    values[i] = args.getLong(i);
                } else if (types[i] == float.class) {
                    values[i] = (float) args.getDouble(i);
                } else {
                    values[i] = args.isNull(i) ? null : args.getString(i);
                }
            }
            result = method.invoke(target, values);
        }
        System.out.println(name + " returned " + result);
    }

    private Object create(String targetName) throws Exception {
        try {
            StandardFeature plugin = (StandardFeature) Class.forName("com.weltarex.plugins." + targetName).newInstance();
            plugin.onStart(activity, null, null);
            return plugin;
        } catch (ClassNotFoundException e) {
            Constructor<?> constructor = Class.forName("com.jalnedex.xwalkembed." + targetName).getConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Handler.class) {
                    values[i] = handler;
                } else if (types[i] == Bundle.class) {
                    values[i] = activity.getIntent().getExtras();
                } else if (Context.class.isAssignableFrom(types[i])) {
                    values[i] = activity;
                }
            }
            return constructor.newInstance(values);
        }
    }
}
