/*
 * Calls a public method on a target by reflection, choosing the overload from the runtime types of
 * the arguments. Integer, Double and Boolean arguments match int, double and boolean parameters,
 * and every other argument matches only its exact class, because getMethod needs an exact
 * signature.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class MethodInvoker implements RPCHandler {
    private Object _target;
    private Class _targetClass;

    public MethodInvoker(Object target) {
        _target = target;
        // Given a Class, the lookup uses that class and passes the Class itself as the receiver,
        // which suits static methods.
        _targetClass = target instanceof Class ? (Class)target : _target.getClass();
    }

    public Object execute(String method, Vector paramList) throws RPCFault {
        Object[] params = null;
        Class[] classes = null;
        if (paramList != null) {
            params = new Object[paramList.size()];
            classes = new Class[params.length];
            for (int i = 0;i < params.length;i++) {
                params[i] = paramList.get(i);
                if (params[i] instanceof Integer) {
                    classes[i] = int.class;
                } else if (params[i] instanceof Double) {
                    classes[i] = double.class;
                } else if (params[i] instanceof Boolean) {
                    classes[i] = boolean.class;
                } else {
                    classes[i] = params[i].getClass();
                }
            }
        }

        int pos = method.lastIndexOf('.');
        if (pos >= 0 && pos <= method.length()) {
            method = method.substring(++pos);   // Strip out parent classes
        }

        Method invoker;
        try {
            invoker = _targetClass.getMethod(method, classes);
        } catch (Exception e) {
            throw new RPCFault("UNKNOWN_METHOD", "Method '" + method + "' not found with these arguments.", e);
        }

        // Stops methods inherited from Object, such as toString or hashCode, from being called.
        if (invoker.getDeclaringClass() == Object.class) {
            throw new RPCFault("UNKNOWN_METHOD", "No method found");
        }

        // A reply must carry one value, so void methods are refused before anything is invoked.
        if (invoker.getReturnType() == void.class) {
            throw new RPCFault("ERROR", "void return types for handler methods not supported");
        }

        try {
            return invoker.invoke(_target, params);
        } catch (InvocationTargetException ite) {
            Throwable root = ite.getTargetException();
            if (root instanceof RPCFault) {
                throw (RPCFault)root;
            }

            throw new RPCFault("ERROR",  root.getMessage(), root);
        } catch (Exception e) {
            throw new RPCFault("UNKNOWN_METHOD", e.getMessage(), e);
        }
    }
}
