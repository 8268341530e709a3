package jp.co.velralio.ssdk.function.attribute;

import java.util.Collection;
import java.util.List;

/**
 * RASO(権限リソース) の項目セットを扱うためのインターフェースです。
 *
 */
public interface AttributeSet<T>
{
	/**
	 * 指定されたカテゴリを持つ Attribute（項目）をこのセットに追加します。
	 * 既存の要素と重複する場合は、その要素を置き換えます。
	 *
	 * @param attribute 追加する要素
	 * @return 追加前の値が追加した値と等しければ true, それ以外の場合は false
	 */
	public boolean add(T attribute);

	/**
	 * 現在のセットに、指定されたセットに含まれるすべての要素を追加します。
	 *
	 * @param attributeSet <code>Attribute</code> インターフェイスを実装したオブジェクトを
	 * 　　　　　　　　　　要素とするセット
	 * @return すべての要素が同一インスタンスで登録済みであれば true, それ以外の場合は false
	 */
	@SuppressWarnings("rawtypes")
	public boolean addAll(AttributeSet attributeSet);

	/**
	 * セット内の全ての項目を削除します。
	 * @return 常に true
	 */
	public boolean clear();

	/**
	 * 指定された項目と同じ値を、セットが含むかどうかを返します。
	 *
	 * @param attribute 検索する項目
	 * @return 指定されたオブジェクトに一致する値を持つ要素がこのセットに少なくとも 1 つ含まれて
	 * 　　　　いれば true、それ以外の場合は false
	 */
	public boolean containsValue(T attribute);

	/**
	 * このセットと指定されたオブジェクトを比較します。同じ型でハッシュコードが一致すれば true、
	 * 一致しなければ false を返します。
	 *
	 * @param attributeSet 比較先のリソース
	 * @return 指定されたオブジェクトがこのセットと同じであれば true、それ以外の場合は false
	 */
	public boolean equals(AttributeSet attributeSet);

	/**
	 * 指定されたカテゴリに基づき属性の値を取得します。登録されていない項目の場合は、
	 * null を返します。
	 *
	 * @param category 取得したい値のカテゴリ
	 * @return カテゴリに対応した値が存在すれば、値。存在しなければ null
	 */
	public T get(Class<?> category);

	/**
	 * このセットのハッシュコードを返します。
	 *
	 * @retuen int 　このセットのハッシュ値
	 */
	@Override
	public int hashCode();

	/**
	 * このセットが空かどうかを返します。
	 *
	 * @return このセットが空であれば true、それ以外の場合は false
	 */
	public boolean isEmpty();

	/**
	 * 指定された項目をセットから削除します。
	 *
	 * @param attribute 削除する項目
	 * @return セットが変更されれば true, 変更されなければ false
	 */
	public boolean remove(T attribute);

	/**
	 * 指定されたカテゴリを持つ項目を、セットから削除します。
	 *
	 * @param category 削除したい項目のカテゴリ
	 * @return セットが変更されれば true, 変更されなければ false
	 */
	public boolean remove(Class<?> category);

	/**
	 * このセットの要素数を返します。
	 *
	 * @return このセットの要素の数
	 */
	public int size();

	/**
	 * リスト形式で当セットの内容を取得することが出来ます。
	 *
	 * @return 当セットの内容を表すリスト
	 */
	public List<T> getList();

	/**
	* Collecion形式で当セットの内容を取得することが出来ます。
	*
	* @return 当セットの内容を表すCollecion
	*/
	public Collection<T> getCollection();
}
