/*
 * Lists every calculator key with its display text, parse text, numeric Id and mode-key flag. The
 * classification methods test Id ranges rather than single constants: 0–9 are digits, 17 Dot, the
 * 20s operators, the 30s structural keys, 100–105 and 150–152 symbols, and the 200s functions.
 */
package telsaren.magic.calculator.express;

public enum ComputeKey {
	/**
	 * Its Id of -1 falls outside every range the classifiers test.
	 */
	__("#", "", -1, true), 
	_0("0", "0", 0, false), 
	_1("1", "1", 1, false), 
	_2("2", "2", 2, false), 
	_3("3", "3", 3, false), 
	_4("4", "4", 4, false), 
	_5("5", "5", 5, false), 
	_6("6", "6", 6, false), 
	_7("7", "7", 7, false), 
	_8("8", "8", 8, false), 
	_9("9", "9", 9, false), 
	Infinity("∞", "Infinity", 10, false), 
	Dot(".", ".", 17, false), 
	Add("+", "+", 20, false), 
	Minus("-", "-", 21, false), 
	Multiply("×", "*", 22, false), 
	Divide("÷", "/", 23, false), 
	Factorial("!", "!", 24, false), 
	Fraction("", "", 30, true), 
	Extract("", "", 31, true), 
	Power("", "", 32, true), 
	Parentheses("( )", "", 33, true), 
	Absolute("| |", "", 34, true), 
	E("e", "E", 100, false), 
	PI("π", "Pi", 101, false), 
	I("_i", "I", 102, false), 
	X("_x", "x", 103, false), 
	Y("_y", "y", 104, false), 
	Z("_z", "z", 105, false),
	a("_a", "a", 150, false), 
	b("_b", "b", 151, false), 
	c("_c", "c", 152, false), 
	Lg("lg", "Log", 200, true), 
	Ln("ln", "Log", 201, true), 
	Sin("sin", "Sin", 202, true), 
	Cos("cos", "Cos", 203, true), 
	Tan("tan", "Tan", 204, true), 
	Asin("asin", "ArcSin", 205, true), 
	Acos("acos", "ArcCos", 206, true), 
	Atan("atan", "ArcTan", 207, true), 
	Log("log", "", 208, true),
	Cot("cot", "Cot", 209, true),
	Sec("sec", "Sec", 210, true),
	Csc("csc", "Csc", 211, true),
	Acot("acot", "ArcCot", 212, true),
	Asec("asec", "ArcSec", 213, true),
	Acsc("acsc", "ArcCsc", 214, true),
	Sinh("sinh", "Sinh", 215, true),
	Cosh("cosh", "Cosh", 216, true),
	Tanh("tanh", "Tanh", 217, true),
	Coth("coth", "Coth", 218, true),
	Sech("sech", "Sech", 219, true),
	Csch("csch", "Csch", 220, true),
	Asinh("asinh", "ArcSinh", 221, true),
	Acosh("acosh", "ArcCosh", 222, true),
	Atanh("atanh", "ArcTanh", 223, true),
	Acoth("acoth", "ArcCoth", 224, true),
	Asech("asech", "ArcSech", 225, true),
	Acsch("acsch", "ArcCsch", 225, true),
	A("", "", 300, true),
	C("", "", 301, true), 
	Lim("lim", "Limit", 310, true), 
	Diff("_f", "D", 311, true),
	Integrate("", "Integrate", 312, true),
	Sign("sgn", "Sign", 320, true),
	Equal("=", "", 500, false);

	/**
	 * The constructor stores its first argument, the display text, in Value and its second in
	 * ToBeParsed.
	 */
	public String ToBeParsed, Value;
	public int Id;
	public boolean IsModeKey;

	ComputeKey(String display, String toBeParsed, int id, boolean modeKey) {
		ToBeParsed = toBeParsed;
		Value = display;
		Id = id;
		IsModeKey = modeKey;
	}

	/**
	 * Only digits and Dot count; Infinity (Id 10) does not.
	 */
	public boolean isPartOfNum() {
		return (Id >= 0 && Id <= 9) || Id == 17;
	}

	public boolean isContant() {
		// Matches E, PI, I, a, b and c.
		return (Id >= 100 && Id <= 102) || (Id >= 150 && Id <= 152);
	}

	/**
	 * Matches X, Y and Z only.
	 */
	public boolean isVariable() {
		return Id >= 103 && Id <= 105;
	}

	/**
	 * Uses the display text, so Multiply prints as "key=×".
	 */
	public String toString() {
		return "key=" + Value;
	}
}
