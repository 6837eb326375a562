/*
 * Relays soft-keyboard typing in an EditText to the remote side as messages. Typed text is caught
 * by the TextWatcher and sent as MsgInputText, preceded by one delete key event per replaced
 * character. Enter and delete key presses are caught by the key listener and sent as MsgKeyEventEx
 * events. Showing the fragment raises the soft keyboard after 500 ms, and hiding it drops the
 * keyboard and asks a BackHandler to perform a back step.
 */
package com.rentevio.remote;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;

public class InputMethodFragment extends BaseFragment implements TextWatcher, View.OnKeyListener {

    private static final String LOG_INPUTMETHOD = "inputmethod";

    private InputMethodManager imeManager;

    private EditText editText;

    /**
     * Kept as a field so hideIme can cancel this same pending instance.
     */
    private Runnable showImeTask = new Runnable() {
        @Override
        public void run() {
            imeManager.showSoftInput(editText, 0);
        }
    };

    private void scheduleShowIme() {
        // If the fragment is hidden before the delay ends, hideIme removes this task so the
        // keyboard never appears.
        App2.getHandler().postDelayed(showImeTask, 500L);
    }

    private void hideIme() {
        App2.getHandler().removeCallbacks(showImeTask);
        imeManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 发送退格键
     */
    private void sendDelete() {
        sendMessage(new MsgKeyEventEx(8));
    }

    /**
     * 发送回车键
     */
    private void sendEnter() {
        sendMessage(new MsgKeyEventEx(13));
    }

    /**
     * The result of v() is preferred when it implements BackHandler; the result of q() is only
     * tried otherwise, and if neither implements it nothing happens.
     */
    private void notifyBack() {
        android.support.v4.app.h host = q();
        android.support.v4.app.g parent = v();
        if (parent != null && parent instanceof BackHandler) {
            ((BackHandler) parent).handleBack();
        } else if (host != null && host instanceof BackHandler) {
            ((BackHandler) host).handleBack();
        }
    }

    /**
     * 发送文本
     */
    private void sendText(String text) {
        sendMessage(new MsgInputText(text));
    }

    /**
     * Inflates the layout and attaches this fragment to the EditText as both text watcher and key
     * listener, then gives the field focus for the delayed showSoftInput.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.rentevio__fragment_inputmethod, container, false);
        imeManager = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText = (EditText) view.findViewById(AppResources.IdRes.editText);
        editText.addTextChangedListener(this);
        editText.setOnKeyListener(this);
        editText.requestFocus();
        return view;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            scheduleShowIme();
        } else {
            hideIme();
            notifyBack();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Detaches the watcher so later changes to the field's text no longer send messages.
     */
    @Override
    public void i() {
        super.i();
        editText.removeTextChangedListener(this);
    }

    /**
     * Both key codes are consumed on down and up so the EditText never applies them itself, and
     * the message is sent only on ACTION_UP, once per press. Clearing the field triggers
     * onTextChanged with count 0, which sends nothing.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    Log.i(LOG_INPUTMETHOD, "回车");
                    editText.setText("");
                    sendEnter();
                }
                return true;
            case KeyEvent.KEYCODE_DEL:
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    Log.i(LOG_INPUTMETHOD, "退格");
                    editText.setText("");
                    sendDelete();
                }
                return true;
        }
        return false;
    }

    /**
     * Example: if the keyboard replaces "helo" with "hello" from start 0, then before is 4 and
     * count is 5, giving four deletes followed by "hello". A pure deletion has count 0 and sends
     * nothing from here.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (count > 0) {
            if (before > 0) {
                for (; before > 0; before--) {
                    Log.i(LOG_INPUTMETHOD, "退格");
                    sendDelete();
                }
            }
            CharSequence text = s.subSequence(start, start + count);
            String str = text.toString();
            sendText(str);
            Log.i(LOG_INPUTMETHOD, str);
        }
    }

    /**
     * 用来通知宿主进行返回操作的回调接口
     */
    public interface BackHandler {

        /**
         * 处理返回操作
         */
        boolean handleBack();
    }
}
