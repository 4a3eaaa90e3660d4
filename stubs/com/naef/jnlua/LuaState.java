// Stand-in for JNLua's LuaState (com.naef.jnlua): the Lua stack API that the plug-ins and the
// engine stand-in call, handing on to LuaJ. Each call from Lua into a JavaFunction gets a stack
// of its own that holds its arguments; indexes count from 1 at the bottom or from -1 at the top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	public static final int REFNIL = -1;
	public static final int MULTRET = -1;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private ArrayList<LuaValue> stack = new ArrayList<>();

	private int absolute(int index) {
		return index > 0 || index == REGISTRYINDEX ? index : stack.size() + index + 1;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) return registry;
		int i = absolute(index);
		return i >= 1 && i <= stack.size() ? stack.get(i - 1) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) pop();
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushByteArray(byte[] bytes) {
		push(LuaValue.valueOf(bytes));
	}

	public void pushJavaFunction(final JavaFunction function) {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<>();
				try {
					for (int i = 1; i <= args.narg(); i++) push(args.arg(i));
					int count = function.invoke(LuaState.this);
					LuaValue[] results = stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]);
					return LuaValue.varargsOf(results);
				} finally {
					stack = caller;
				}
			}
		});
	}

	/**
	 * Null for an index above the top of the stack.
	 */
	public LuaType type(int index) {
		int i = absolute(index);
		if (index != REGISTRYINDEX && (i < 1 || i > stack.size())) return null;
		return LuaType.values()[get(index).type()];
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public double toNumber(int index) {
		return get(index).todouble();
	}

	/**
	 * A string or a number as a string, else null.
	 */
	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public boolean checkBoolean(int index) {
		return get(index).checkboolean();
	}

	public boolean checkBoolean(int index, boolean defaultValue) {
		return get(index).isnil() ? defaultValue : checkBoolean(index);
	}

	public void newTable() {
		push(new LuaTable());
	}

	/**
	 * t[key] = v, where t is at index and v is popped from the top.
	 */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	/**
	 * t[k] = v, where t is at index, and k and v are popped from the top (v above k).
	 */
	public void setTable(int index) {
		LuaValue table = get(index);
		LuaValue value = pop();
		table.set(pop(), value);
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	/**
	 * Pops a key and pushes the next key and value of the table at index; false at the end.
	 */
	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs entry = table.next(pop());
		if (entry.arg1().isnil()) return false;
		push(entry.arg1());
		push(entry.arg(2));
		return true;
	}

	/**
	 * Pops the top value and keeps it in the table at index under a free integer key, which it
	 * returns; nil gives REFNIL and keeps nothing.
	 */
	public int ref(int index) {
		LuaValue table = get(index);
		LuaValue value = pop();
		if (value.isnil()) return REFNIL;
		int ref = table.length() + 1;
		table.rawset(ref, value);
		return ref;
	}

	/**
	 * Frees a key that ref gave; a key below 1, such as REFNIL, is left alone.
	 */
	public void unref(int index, int ref) {
		if (ref > 0) get(index).rawset(ref, LuaValue.NIL);
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, pop());
	}

	/**
	 * Compiles a chunk of Lua source and pushes it as a function.
	 */
	public void load(String chunk, String chunkname) {
		push(globals.load(chunk, chunkname));
	}

	/**
	 * Calls the function below the nargs arguments at the top, popping both, and pushes nresults
	 * results (all of them for MULTRET).
	 */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) args[i] = pop();
		Varargs results = pop().invoke(LuaValue.varargsOf(args));
		int count = nresults == MULTRET ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) push(results.arg(i));
	}

	/**
	 * Makes a module table with the given functions, stores it as package.loaded[moduleName]
	 * and pushes it.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		push(module);
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			setField(-2, function.getName());
		}
		globals.get("package").get("loaded").set(moduleName, module);
	}
}
