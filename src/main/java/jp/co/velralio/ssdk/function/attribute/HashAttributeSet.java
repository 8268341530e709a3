/*
 * Keeps at most one attribute per key in a HashMap, and a later value with the same key replaces
 * the earlier one. Every constructor goes through add or addAll to fill the map. Lookups and
 * removals go by Class key. getCollection exposes the stored values directly, while getList
 * returns a copy of them.
 */
package jp.co.velralio.ssdk.function.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RASO を扱うためのセットクラスです。アプリケーションが作成されている SDK バージョンと
 * 異なる場合は、セットの要素数などが合わなくなる場合があるので、設計時に利用した SDK &
 * RASO のバージョンを考慮した実装にする必要があります（<code>Enum.ordinal()</code> メソ
 * ッドを利用したアルゴリズム等は注意が必要です）。
 *
 */
public class HashAttributeSet<T extends Attribute> implements AttributeSet<T>
{
	/**
	 * add and addAll key each value by its runtime class. The field is package-visible so that
	 * equals can compare another instance's map.
	 */
	Map<Class<?>, T> mAttributes = new HashMap<Class<?>, T>();

	public HashAttributeSet()
	{
		super();
	}

	public HashAttributeSet(T attribute)
	{
		this();
		this.add(attribute);
	}

	public HashAttributeSet(T[] attributes)
	{
		this();
		for (T attribute : attributes)
			this.add(attribute);
	}

	public HashAttributeSet(AttributeSet attributeSet)
	{
		this();
		addAll(attributeSet);
	}

	@Override
	public boolean add(T attribute)
	{
		// A null is skipped and reported as false, so null entries in an array passed to the
		// constructor are ignored.
		if (attribute == null)
			return false;

		// 過去に登録されていた属性値（戻り値）を、新しい属性値に置き換える
		T newValue = attribute;
		T prevValue = mAttributes.put(newValue.getClass(), newValue);

		// Returns true only when an equal value was replaced. The first insertion for a class
		// returns false.
		if (prevValue == null)
			return false;
		else
			return newValue.equals(prevValue);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean addAll(AttributeSet attributeSet)
	{
		// すべて登録する
		// 戻り値 = すべて同一インスタンスが登録済みだったかどうか
		boolean isAdded = true;
		for (Attribute other : (List<Attribute>) attributeSet.getList())
		{
			T newValue = (T) other;
			T prevValue = mAttributes.put(newValue.getClass(), newValue);

			// This is a reference comparison, so re-adding a distinct but equal object gives
			// false. An empty source set leaves the result true.
			if (prevValue != newValue)
				isAdded = false;
		}

		return isAdded;
	}

	@Override
	public boolean clear()
	{
		mAttributes.clear();
		return true;
	}

	@Override
	public boolean containsValue(T attribute)
	{
		return mAttributes.containsValue(attribute);
	}

	@Override
	public boolean equals(AttributeSet attributeSet)
	{
		if (attributeSet instanceof HashAttributeSet == false)
			return false;

		if (((HashAttributeSet<?>) attributeSet).mAttributes.equals(mAttributes))
			return true;
		else
			return false;
	}

	@Override
	public T get(Class<?> category)
	{
		return mAttributes.get(category);
	}

	@Override
	public boolean isEmpty()
	{
		return mAttributes.isEmpty();
	}

	@Override
	public boolean remove(T attribute)
	{
		// The key comes from getCategory(), so an entry is found only if that matches the class
		// used when it was added. The result is true only when the removed value is this same
		// instance.
		return (attribute == mAttributes.remove(attribute.getCategory()));
	}

	@Override
	public boolean remove(Class<?> category)
	{
		return (mAttributes.remove(category) != null);
	}

	@Override
	public int size()
	{
		return mAttributes.size();
	}

	@Override
	public List<T> getList() {
		return new ArrayList<T>(getCollection());
	}

	@Override
	public Collection<T> getCollection() {
		// This is the map's live values view, so removing through it changes the set. getList
		// copies it instead.
		return mAttributes.values();
	}
}
