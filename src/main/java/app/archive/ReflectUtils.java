/*
 * Static helpers that share no state: reflective lookup and invocation that turn failures into
 * null, reading a channel string from an APK signing block, resetting and resolving span text
 * sizes, and resuming a coroutine continuation. Text size uses -Float.MAX_VALUE as its unset
 * marker.
 */
package app.archive;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.meituan.android.walle.SignatureNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

import functions.AdapterListener;
import kotlin.coroutines.Continuation;
import dispatch.CoroutineResumer;
import runtime.KotlinUnit;
import spantext.SpanTextParams;
import kotlin.Result;

public abstract class ReflectUtils {
    /**
     * getMethod finds only public methods, inherited ones included. Any failure, including an
     * exception thrown by the target, yields null, which callers cannot tell apart from a real
     * null or void return.
     */
    public static Object invokeStatic(Class cls, String name, Class[] argTypes, Object... args) {
        try {
            Method method = cls.getMethod(name, argTypes);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Throwable th) {
            return null;
        }
    }

    public static Object invokeMethodNoArgs(Object obj, String str) {
        return invokeInstanceMethod(obj, str, null, new Object[0]);
    }

    public static Object invokeInstanceMethod(Object obj, String methodName, Class[] parameterTypes, Object... args) {
        if (obj == null) {
            return null;
        }
        try {
            Class clazz = obj.getClass();
            Method declMethod = clazz.getMethod(methodName, parameterTypes);
            Object[] result = null;

            declMethod.setAccessible(true);
            // With no arguments a null array is passed, which Method.invoke accepts as an empty
            // argument list.
            if (args.length != 0) {result = args;}
            Object ret = declMethod.invoke(obj, result);
            return ret;

        } catch (Throwable e) {

            // An InvocationTargetException carries the target's exception as its cause. If that
            // cause's text mentions AuthenticationFail, the literal string is returned so callers
            // can check for it.
            if (e.getCause() != null) {
                String exceptionStr = e.getCause().toString();

                if (exceptionStr.contains("AuthenticationFail")) {
                    return new String("AuthenticationFail");
                }
            }


            // Failures from these two method names are not logged; both paths return null.
            if (!(methodName.equalsIgnoreCase("canLoadX5Core") || methodName.equalsIgnoreCase("initTesRuntimeEnvironment"))) {

                LogUtil.log("ReflectionUtils", "invokeInstance -- exceptions:" + Log.getStackTraceString(e));
                return null;
            }
            return null;
        }
    }

    public static Method findDeclaredMethod(Object obj, String methodName, Class... parameterTypes) {
        // Climbs from the object's class up the superclass chain, stopping before Object, so
        // non-public methods are found too. The nearest declaration wins, and null means none
        // matched.
        for (Class clazz = obj.getClass(); clazz != Object.class && clazz != null; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
                // not declared here, try the superclass
            }
        }
        return null;
    }

    public static String readChannelId(File file) {
        String channel = null;
        Map map = null;
        RandomAccessFile raf = null;
        FileChannel channelObj = null;
        try {
            raf = new RandomAccessFile(file, "r");
            try {
                channelObj = raf.getChannel();
                // Any I/O failure or missing signing block leaves map null, so the method returns
                // null. The channel and the file are closed in the finally block.
                map = ApkSigningBlocks.parseIdValues(ApkSigningBlocks.findSigningBlock(channelObj).first);
            } catch (IOException ex) {
                // unreadable file: no channel
            } catch (SignatureNotFoundException ex) {
                // no signing block: no channel
            } finally {
                if (channelObj != null) {
                    try {
                        channelObj.close();
                    } catch (IOException ignored) {
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }

        ByteBuffer byteBuffer = null;
        byte[] result = null;
        // Copies only the remaining bytes between position and limit. Example: arrayOffset 4,
        // position 2 and limit 10 copy backing indices 6 to 13, which is eight bytes.
        if (map != null && (byteBuffer = (ByteBuffer) map.get(1903654775)) != null) {
            byte[] array = byteBuffer.array();
            int arrayOffset = byteBuffer.arrayOffset();
            int position = byteBuffer.position();
            int limit = byteBuffer.limit();
            result = Arrays.copyOfRange(array, position + arrayOffset, limit + arrayOffset);

        }
        if (result != null) {
            try {
                channel = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return channel;
    }

    public static void resetTextSpans(SpanTextParams spanTextParams) {
        // Marks the size and its type as unset, using the sentinels that resolveSize recognises.
        spanTextParams.textSize = -3.4028235E38f;
        spanTextParams.textSizeType = Integer.MIN_VALUE;

        CharSequence text = spanTextParams.text;
        if (text instanceof Spanned) {
            // A Spanned that is not Spannable is copied into a SpannableString so its spans can be
            // removed. Text without spans is left untouched.
            if (!(text instanceof Spannable)) {
                spanTextParams.text = SpannableString.valueOf(text);
            }
            CharSequence text2 = spanTextParams.text;
            Spannable spannable = (Spannable) text2;
            int length = spannable.length();
            Object[] spans = spannable.getSpans(0, length, Object.class);
            for (Object obj : spans) {
                // Only absolute and relative size spans are stripped; other styling remains.
                if ((obj instanceof AbsoluteSizeSpan) || (obj instanceof RelativeSizeSpan)) {
                    spannable.removeSpan(obj);
                }
            }
        }
    }

    public static float resolveSize(int type, float origSize, int parentWidth, int parentHeight) {
        if (origSize == -3.4028235E38f) {
            return -3.4028235E38f;
        }
        // Example: type 1, origSize 0.5 and parentWidth 200 give 100. Type 2 returns the size as
        // is, and unknown types give the sentinel.
        if (type == 0) {
            return origSize * parentHeight;
        }
        if (type == 1) {
            return origSize * parentWidth;
        }
        if (type != 2) {
            return -3.4028235E38f;
        }
        return origSize;
    }

    public static void resumeSuspend(AdapterListener adapter, Object value, Continuation cont) {
        try {
            // The continuation built from the adapter, value and cont is resumed with a successful
            // Unit result.
            CoroutineResumer.resume(
                    com.bumptech.glide.c_2.g(
                            com.bumptech.glide.c_2.c(adapter, value, cont)),
                    Result.constructor_impl(KotlinUnit.INSTANCE)
            );
        } catch (Throwable th) {
            // On any throwable, cont is resumed with a failure wrapping it, and then the throwable
            // is rethrown.
            cont.resumeWith(Result.constructor_impl(kotlin.ResultKt.createFailure(th)));
            throw th;
        }
    }
}
