/*
 * Base hash model that exposes the public methods of the runtime subclass to templates by name.
 * get searches getMethods for the first method with the key as name and wraps it with the receiver
 * in a TMethod; among overloads, whichever getMethods lists first wins. When called, TMethod
 * converts template arguments to String, int/Integer, long/Long or boolean/Boolean from their
 * string form, passes other parameter types unchanged as template models, and invokes by
 * reflection.
 */
package com.rentavo.m1vela.ftl.obj;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class JavaTemplateModel implements TemplateHashModel {


    class TMethod implements TemplateMethodModelEx {

        Method m = null;
        Object o = null;

        @Override
        public Object exec(@SuppressWarnings("rawtypes") List args)
                throws TemplateModelException {

            // One slot per template argument, overwritten in place by converted values for each
            // declared parameter type.
            Object[] params = args.toArray();

            Class[] paramTypes = m.getParameterTypes();

            // String, Int, Long, Boolean
            for (int i=0; i < paramTypes.length; i++) {
                if (paramTypes[i] == String.class) {
                    params[i] = params[i].toString();
                } else if (paramTypes[i] == Integer.class || paramTypes[i] == int.class) {
                    params[i] = Integer.parseInt(params[i].toString());
                } else if (paramTypes[i] == Long.class || paramTypes[i] == long.class) {
                    params[i] = Long.parseLong(params[i].toString());
                } else if (paramTypes[i] == Boolean.class || paramTypes[i] == boolean.class) {
                    // A template boolean is unwrapped directly; anything else goes through
                    // Boolean.parseBoolean, so any text except "true" (ignoring case) becomes
                    // false.
                    params[i] = params[i] instanceof TemplateBooleanModel
                            ? ((TemplateBooleanModel) params[i]).getAsBoolean()
                            : Boolean.parseBoolean(params[i].toString());
                }
            }

            Object rtn;
            try {
                rtn = m.invoke(o, params);
                return rtn;
            } catch (Exception e) {
                // Prints the actual argument classes next to the declared parameter types to show
                // which conversion did not match.
                for(int i = 0; i < params.length; i++) {
                    System.out.println("INVOKE PARAM(" + i + ") class=" + params[i].getClass().getName());
                }
                for(int i = 0; i < paramTypes.length; i++) {
                    System.out.println("MTHD PARAM(" + i + ") class=" + paramTypes[i].getName());
                }
                throw new TemplateModelException(m.getName(), e);
            }

        }

        TMethod(Object o, Method method) {

            try{
                this.o = o;
                this.m = method;
            } catch (Exception e) {
                this.m = null;
            }

        }

    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        for(Method m: this.getClass().getMethods()) {
            if (m.getName().equals(key) && (m.getModifiers() & Modifier.PUBLIC) > 0 ) {
                // Binds this instance as the receiver, so the subclass's own public methods run on
                // it.
                return new TMethod(this, m);
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        return false;
    }

}
