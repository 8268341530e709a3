/*
 * A process-wide singleton that stores an action mode and resolves which mode to use. An explicit
 * flag wins when it equals one of the two ActionMode constants. Otherwise the stored mode is used,
 * and if that is also invalid the result is USER_OPERATE_ACTION.
 */
package jp.co.velralio.ssdk.function.common;

/**
 * アクションを実行する際に呼び出し元アプリから指定されている実行モードを判別するためのクラスです。
 *
 */
public class ActionConfirmCommon {
    private static ActionConfirmCommon mActionConfirmCommon = null;

    /**
     * Starts at 0, which matches neither constant, so until setActionMode is called an invalid
     * flag resolves to USER_OPERATE_ACTION.
     */
    private int mActionMode = 0;

    private ActionConfirmCommon(){
    }

    public static ActionConfirmCommon getInstance() {
        if (mActionConfirmCommon == null) {
            mActionConfirmCommon = new ActionConfirmCommon();
        }
        return mActionConfirmCommon;
    }

    public int getActionMode() {
        return mActionMode;
    }
    public void setActionMode(int mode) {
        mActionMode = mode;
    }

    /**
     * 現在の実行モードを判別し、対応する定数値を返します。<br>
     * 引数の実行モードが不正な場合は保持している実行モードを参照し、
     * それも不正な場合は ActionMode.USER_OPERATE_ACTION を返します。<br>
     * @see ActionMode
     *
     * @param extraFlag 実行モードの設定値（ActionMode#USER_OPERATE_ACTION, ActionMode#DIRECT_ACTIONのいずれか）
     * @return 実行モードの設定値（ActionMode#USER_OPERATE_ACTION, ActionMode#DIRECT_ACTIONのいずれか）
     */
    public int getCurrentActionMode(int extraFlag){
        // Intentに記述の実行モードを参照
        int actionMode = extraFlag;
        // Example: extraFlag 0 with a stored mode of 2 returns 2 (DIRECT_ACTION). extraFlag 3 with
        // a stored mode of 0 returns 1.
        if (!(actionMode == ActionMode.DIRECT_ACTION || actionMode == ActionMode.USER_OPERATE_ACTION)) {
            // Intentの指定に異常があるので保持している実行モードを参照
            actionMode = mActionMode;
            if (!(actionMode == ActionMode.DIRECT_ACTION || actionMode == ActionMode.USER_OPERATE_ACTION)) {
                // フラグに異常がある場合は、セキュリティ観点からユーザ操作を求める
                actionMode = ActionMode.USER_OPERATE_ACTION;
            }
        }
        return actionMode;
    }

    /**
     * Serves only as a holder for the mode constants. The private constructor keeps it from being
     * instantiated.
     */
    public class ActionMode {
        /** ユーザー操作を要求するモード */
        public static final int USER_OPERATE_ACTION = 0x0001;
        /** ユーザー操作不要で実行されるモード */
        public static final int DIRECT_ACTION = 0x0002;

        private ActionMode(){
        }
    }

}
