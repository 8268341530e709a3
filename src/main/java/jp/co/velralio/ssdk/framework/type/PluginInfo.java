/*
 * Pairs a plugin's package name with the item types it provides. The list passed to the
 * constructor is kept by reference, and the getter returns a new copy each time.
 */
package jp.co.velralio.ssdk.framework.type;

import java.util.ArrayList;
import java.util.List;

/**
 * プラグイン提供の情報を返す際に、プラグイン種別毎の情報種別と、
 * 提供者のプラグイン名を保持するクラス。
 *
 */
public class PluginInfo {

    private final String packageName;
    private final List<String> supportTypes;

    public PluginInfo(String packageName, List<String> supportTypes) {
        this.packageName = packageName;
        this.supportTypes = supportTypes;
    }

    /**
     * 情報を提供しているプラグインのパッケージ名を取得します。
     * 
     * @return パッケージ名
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * 情報を提供しているプラグインの情報提供先プラグインの種別を取得します。
     * 
     * @return 情報提供先プラグインのサービスインターフェースとなっているアイテム種別
     */
    public List<String> getSupportTypes() {
        // The copy is taken at the moment of the call, so later changes to the caller's original
        // list do show up in later calls.
        return new ArrayList<String>(supportTypes);
    }
}
