/*
 * Turns the calculator's key sequence into expression text and prepares that text for the local
 * engine. check walks the keys as a state machine over the categories from getType and returns the
 * index of the first disallowed key. parseToString runs check, then merges digit and dot keys into
 * numbers, inserts a multiplication where a mode or constant follows a mode, digit or constant,
 * and splices in one result per mode key. convertToFraction rewrites each decimal number as a
 * reduced fraction. Both builders reuse one static StringBuilder, cleared on entry.
 */
package telsaren.magic.calculator.express;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import telsaren.magic.calculator.display.Mode.Mode;

public class Parser {
	
	private final static int STATE_UNKNOWM = -1;
	private final static int MODE = 0;// __
	private final static int DIGIT = 1;// 0-9
	private final static int OPERATOR = 2;// ^,*,/,+- not cos,sin...
	private final static int DOT = 3;// .
	private final static int CONSTANT = 4;// pi, e, infinity
	private final static int FACTORIAL = 5;// !
	
	private static final StringBuilder strBuilder=new StringBuilder();
	/**
	 * results needs one entry per mode key, used in order; with fewer, the iterator's next throws
	 * NoSuchElementException. Keys of unknown type add no text but still end a pending number.
	 */
	public static String parseToString(ArrayList<ComputeKey> computeKeys, ArrayList<String> results)
			throws Mode.ParsingException {
		int wrong=check(computeKeys);
		if (wrong != -1) {
			throw new Mode.ParsingException("there is something wrong at the "
					+ wrong + "th in" + computeKeys
					+ " in parsing ComputeKeys ");
		}
		
		strBuilder.delete(0, strBuilder.length());
		Iterator<String> iterResult = results.iterator();
		int type = -1, state = STATE_UNKNOWM;
		boolean hasNum=false;
		String numStr="";
		for (ComputeKey computeKey : computeKeys) {
			
			type=getType(computeKey);
			
			if(type==DIGIT||type==DOT){
				hasNum=true;
				numStr+=computeKey.ToBeParsed;
			}else {
				if(hasNum){
					hasNum=false;
					strBuilder.append(numStr);
					numStr="";
				}				
			}	
			
			
			// For a digit followed by a constant, the digits are flushed first, then the Multiply
			// key's text is added, then the constant's text.
			if ((state == MODE || state == DIGIT || state == CONSTANT)
					&& (type == MODE || type == CONSTANT)) {
				strBuilder.append(ComputeKey.Multiply.ToBeParsed);
			}
			
			if (type == MODE) {// each mode takes the next result
				strBuilder.append("(" + iterResult.next() + ")");
			} else if (type == OPERATOR||type==CONSTANT
					||type==FACTORIAL) {// operator, constant or factorial
				
				strBuilder.append(computeKey.ToBeParsed);
				
			} 
			state = type;
		}
		if(!("".equals(numStr))){
			strBuilder.append(numStr);
		}
		return strBuilder.toString();
	}
	
	/**
	 * Digits and dots are gathered into a run and replaced by toFraction's output; every other
	 * character is copied through.
	 */
	public static String convertToFraction(String expression){
		strBuilder.delete(0, strBuilder.length());
		StringBuilder numBuilder=new StringBuilder();
		for(char c:expression.toCharArray()){
			
			if((c>='0'&&c<='9')||c=='.'){
				numBuilder.append(c);
			}
			else{
				if(numBuilder.length()>0){
					strBuilder.append(toFraction(numBuilder.toString()));
					numBuilder.delete(0, numBuilder.length());
				}
				strBuilder.append(c);
			}
			
			
			
		}
		
		if(numBuilder.length()>0){
			strBuilder.append(toFraction(numBuilder.toString()));
			numBuilder.delete(0, numBuilder.length());
		}
		
		
		return strBuilder.toString();
	}
	/**
	 * Returns -1 for valid or empty input. Only the first key and adjacent pairs are tested, so a
	 * trailing operator or dot passes. "1.2.3" fails at index 3, because the second dot finds
	 * hasDotInNum already set.
	 */
	public static int check(ArrayList<ComputeKey> computeKeys) {
		int i = 0, size = computeKeys.size(),type, state = STATE_UNKNOWM;	
		boolean hasDotInNum=false;
		for (i = 0; i < size; i++) {
			ComputeKey k = computeKeys.get(i);
			type = getType(k);

			switch (state) {
				case STATE_UNKNOWM:
					if (k == ComputeKey.Multiply || k == ComputeKey.Divide) {
						return i;// start with multiply or divide, wrong
					}
					if(k ==ComputeKey.Factorial){
						return i;
					}
					break;
				case MODE:
					if (type == DOT) {
						return i;// mode with dot ,wrong
					}
					break;
				case DIGIT:
					if(type==DOT){
						if(hasDotInNum)
							return i;// second dot in a number, wrong
						else hasDotInNum=true;
					}
				break;
				
				case CONSTANT:
					if (type!= MODE&&type != OPERATOR&&type!=CONSTANT) {
						return i;//constant with anything but mode, operator or constant ,wrong
						
					}
					break;
					
				case DOT:
					if (type!= DIGIT) {
						return i;// dot with others except digit,wrong				
					}
					break;

				case OPERATOR:
					if (type== OPERATOR||type==FACTORIAL) {
						return i;//operator with operator and Factorial ,wrong
					}
					break;
					
				case FACTORIAL:
					if (type!= OPERATOR&&type!=MODE&&type!=CONSTANT) {
						return i;//factorial with anything but operator, mode or constant ,wrong
					}
					break;
			}
			// A factorial right after a number containing a dot is refused, e.g. "3.5!".
			if(type==FACTORIAL){
				if(hasDotInNum)return i;
			}
			// a dot that starts a number counts too
			if(type==DOT){
				hasDotInNum=true;
			}
			if(type!=DIGIT&&type!=DOT){
				hasDotInNum=false;
			}
			state=type;

		}

		return -1;

	}

	/**
	 * The mode key is matched by identity first, then keys are sorted by Id: 0-9 are digits, 20-23
	 * are operators, and ids above 99 are constants, as is Infinity. Dot and Factorial are matched
	 * by identity, and any other key yields STATE_UNKNOWM.
	 */
	private static int getType(ComputeKey k) {
		
		int type = STATE_UNKNOWM;
		
		if (k == ComputeKey.__) {
			type = MODE;
		} else if (k.Id > -1 && k.Id < 10) {
			type = DIGIT;
		} else if (k.Id > 19 && k.Id < 24) {
			type = OPERATOR;
		} else if (k == ComputeKey.Dot) {
			type = DOT;
		} else if (k.Id > 99 || k == ComputeKey.Infinity) {
			type = CONSTANT;
		} else if (k == ComputeKey.Factorial) {
			type = FACTORIAL;
		}
		
		return type;
	}
	
	/**
	 * a is the number without its separator and b is 10 to the count of characters after it, both
	 * divided by their gcd. The characters 2, separator, 5, 0 give a=250, b=100 and gcd 50, so
	 * "(5/2)"; with a trailing separator b is 1. Text without a separator is returned unchanged.
	 */
	private static String toFraction(String numStr){
		int dotIndex=numStr.indexOf(ComputeKey.Dot.ToBeParsed);
		if(dotIndex!=-1){
			BigInteger a=new BigInteger(numStr.replace(ComputeKey.Dot.ToBeParsed, ""));
			BigInteger b=BigInteger.TEN.pow(numStr.length()-dotIndex-1);
			BigInteger g=a.gcd(b);
			numStr=String.format("(%s/%s)", a.divide(g).toString(),b.divide(g).toString());
		}
		
		return numStr;
	}

}
