package jp.co.velralio.ssdk.function.attribute;

/**
 * RASO(権限リソース) の各項目に共通のインターフェース定義です。
 *
 */
public interface Attribute
{
	/**
	 * 項目の名称を返します。
	 */
	public String getName();

	/**  
	 * 属性の分類を表す属性カテゴリを返します。
	 *
	 * <p>返り値は、実行時に {@link Attribute} インターフェースの型を持つ class  
	 * オブジェクトでなければいけません。
	 *
	 */
	public Class<?> getCategory();
}
