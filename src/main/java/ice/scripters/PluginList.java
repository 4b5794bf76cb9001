/*
 * Stands for the script-visible plugin and MIME type list as a list that is always empty: its
 * length is 0, item lookups give null, and toString gives [Plugin list: 0].
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;

final class PluginList extends DynamicList {

	protected Object script_item(int i) {
		return null;
	}
	protected Object script_namedItem(String name) {
		return null;
	}
	public void refresh(boolean reload) {
	}
	protected int getLength() {
		return 0;
	}

	public String toString() {
		return new StringBuffer("[Plugin list: ").append(getLength()).append(']').toString();
	}

	//////////////////////////////////////////////////////////////////////
	// DynamicObject support
	//////////////////////////////////////////////////////////////////////

	public Object getDynamicValue(String name, DynEnv env) {
		if ("refresh".equals(name)) {
			return env.wrapMethod(this, name);
		} else {
			return super.getDynamicValue(name, env);
		}
	}
	/**
	 * A script call to refresh converts its first argument with env.toBoolean and returns
	 * VOID_MARK, the no-value result; other names go to DynamicList.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		if ("refresh".equals(name)) {
			env.toBoolean(args, 0);
			return DynamicObject.VOID_MARK;
		} else {
			return super.execDynamicMethod(name, args, env);
		}
	}
}
