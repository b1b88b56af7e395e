/*
 * AspectJ advice that runs before each woven execution of CordovaPlugin.execute(String, String,
 * any). It logs the plugin's service name and action at error level and hands service, action and
 * raw argument string to PluginExecLogHelper.
 */
package com.zalrevio.plugin.fastlog;

import android.util.Log;

import com.zalrevio.fastlib.crash.PluginExecLogHelper;

import org.apache.cordova.CordovaPlugin;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class HookPluginExecuteMethod {

    @Before("execution(* org.apache.cordova.CordovaPlugin.execute(String,String,*))")
    public void execute(final JoinPoint joinPoint) throws Throwable {

        CordovaPlugin target = (CordovaPlugin) joinPoint.getTarget();
        String serviceName = target.getServiceName();
        // Indexes 0 and 1 are the two String parameters fixed by the pointcut, so these casts
        // match its signature.
        String action = (String) joinPoint.getArgs()[0];
        String rawArgs = (String) joinPoint.getArgs()[1];
        Log.e("HookPluginExecuteMethod", serviceName + "-------" + action);
        PluginExecLogHelper.getInstance().add(serviceName, action, rawArgs);
    }
}
