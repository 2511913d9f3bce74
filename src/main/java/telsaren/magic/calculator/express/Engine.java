/*
 * Runs calculations on one of two engines, a local Symja evaluator or the Wolfram|Alpha web query
 * API, each on a worker thread, and reports each outcome to a single OnCompleteListener on the
 * Handler's thread. init must finish before calculate accepts work for either engine: loading sets
 * the flag that both gate checks read, and the web path parses its answers with the local engine.
 * Each calculate call checks its gate, marks its engine running and starts a thread. That thread
 * hands a result or error code to postSuccess or postFailure, which store it in shared fields and
 * post a runnable that delivers and resets it. cancelCalculating clears the running flag and
 * thread reference, so a superseded worker's outcome is dropped.
 */
package telsaren.magic.calculator.express;

import android.content.Context;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.matheclipse.core.eval.EvalEngine;
import org.matheclipse.core.eval.EvalUtilities;
import org.matheclipse.core.expression.F;
import org.matheclipse.core.interfaces.IExpr;
import org.matheclipse.parser.client.SyntaxError;
import org.matheclipse.parser.client.math.MathException;

import telsaren.magic.Logger;

/**
 * The single instance is reached through getInstance and holds all calculation state in its
 * fields, so each engine type accepts only one calculation at a time.
 */
public class Engine {
	
	//Engine Type
	public final static int SELF_ENGINE=0;
	public final static int WEB_ENGINE=1;
	
	/**
	 * Returned by obtainNextApiKey whenever no key has been added.
	 */
	private final static String DEFAULT_API_KEY="YOUR_WOLFRAM_APP_ID";
	
	//The format of the Wolfram web Engine api url
	private final static String FORMAT_URL_API="http://api.wolframalpha.com/v2/query?"
			+"input=%s&appid=%s&format=plaintext&includepodid=Result";
	
	/**
	 * The same query with a podstate asking the Result pod for more digits; it is chosen when the
	 * web calculation is numeric.
	 */
	private static final String NUMBERIC_FORMAT_URL_API=FORMAT_URL_API+"&podstate=Result_More+digits";

	
	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance.
	 */
	private static Engine mEngine=new Engine();
	
	//self engine's settings
	private EvalEngine mSelfEngine;
	/**
	 * Built on mSelfEngine by the init thread, and null until then; every local evaluation, and
	 * the impD definition, goes through it.
	 */
	private EvalUtilities mSelfUtilities;
	
	
	//web engine's settings
	private static Pattern mSuccessPattern=Pattern.compile("success='(.*?)'");
	/**
	 * The lazy groups capture the first quoted value, and calculatingInNetwork reads only the
	 * first match of each pattern.
	 */
	private static Pattern mErrorPattern=Pattern.compile("error='(.*?)'");
	private static Pattern mResultPattern=Pattern.compile("<plaintext>(.*?)</plaintext>");
	/**
	 * Three or more lower-case letters right before '^', as in "sin^" or "log^", marking a
	 * function written with a power; processingFunc uses it.
	 */
	private static Pattern mFunPattern=Pattern.compile("[a-z]{3,}\\^");
	
	
	//the state of this Engine
	private int mCurRunningEngine=-1;
	
	//call when the async task completes
	private OnCompleteListener mOnCompleteListener;
	// Each worker compares itself with these, so a cancelled one posts nothing and leaves the
	// running flag to the calculation that replaced it.
	private volatile Thread mSelfEngineThread;
	private volatile Thread mWebEngineThread;
	
	/**
	 * Passed to the MobclickAgent events in calculatingInNetwork; set through setMainActivity.
	 */
	private Context mMainContext;
	
	//after call the "calculate",the worker threads
	//only record the result or the wrongCode and inform main thread
	//to get it
	private IExpr mCurResult=null;
	private int mCurWrongCode=-1;
	/**
	 * Runs on the Handler's thread. With no listener set nothing is delivered, and the stored
	 * result and engine type stay until the next post overwrites them.
	 */
	private Runnable mSuccessRunnable=new Runnable() {
		
		@Override
		public void run() {
			if(mOnCompleteListener!=null){
				mOnCompleteListener.onSucceed(mCurRunningEngine, mCurResult);
				mCurResult=null;
				mCurRunningEngine=-1;
			}
		}
	};
	
	//after call the "calculate",the worker threads
	//only record the result or the wrongCode and inform main thread
	//to get it
	private Runnable mFailureRunnable=new Runnable() {
		
		@Override
		public void run() {
			if(mOnCompleteListener!=null){
				mOnCompleteListener.onFailed(mCurRunningEngine, mCurWrongCode);
				mCurRunningEngine=-1;
				mCurWrongCode=-1;
			}
		}
	};

	/**
	 * Rotated by obtainNextApiKey, one key per web calculation; an index starting at -1 makes the
	 * first call pick element 0.
	 */
	private ArrayList<String> mApiKeys=new ArrayList<String>();
	private int mCurApiKeyIndex=-1;
	
	/**
	 * The instance is built in a static initializer, so this Handler is bound to the Looper of the
	 * thread that first loads the class, and every posted callback runs there.
	 */
	private Handler mHandler=new Handler();
	
	private OnSelfEngineInitCompletedListener mOnSelfEngineInitCompletedListener;
	
	
	//These flags are changed in worker threads and read in the main thread,
	//so they are volatile.
	private volatile boolean mIsSelfEngineLoaded=false;
	private volatile boolean mIsSelfEngineRunning=false;
	private volatile boolean mIsWebEngineRunning=false;
	
	/**
	 * Chosen on the calling thread just before each web worker starts, then read by that worker
	 * and by the analytics events.
	 */
	private String mCurApiKey;
	public static Engine getInstance(){
		return mEngine;
	}
	
	private Engine(){
		
	}
	
	/**
	 * Builds the Symja engine on a background thread, so calculate calls made before it finishes
	 * fail with FAILED_SELF_ENGINE_NOT_INIT. Once loading has completed, this does nothing.
	 */
	public void init(){
		if(!mIsSelfEngineLoaded)
			new Thread(){
				public void run(){
					mSelfEngine=new EvalEngine(true);
					mSelfUtilities=new EvalUtilities(mSelfEngine,false,
							true);
					// Evaluated once during loading, before the loaded flag is set.
					mSelfUtilities.evaluate("Integrate(x,x)");
		
					// Defines impD(expr,n), which treats expr==0 as an equation in x and y. It
					// substitutes f(x) for y, differentiates, and solves for f'(x) as g. It then
					// differentiates g n-1 more times, replacing each f'(x) by g, and restores y,
					// giving the n-th derivative of y by x.
					mSelfUtilities.evaluate("impD(expr_,n_?IntegerQ)"
							+":=Module({df,g,sol,ff},"
							+"df=D(expr/.y->f(x),x);"
							+"df=df/.D(f(x),x)->g;"
							+"df=df/.f(x)->y;"
							+"sol=(Solve(df==0,g));"  
							+"sol=sol/.y->f(x);"
							+"g=(g//.sol)[[1]];"
							+"ff=g;"
							+"Do(ff=(D(ff,x))/.D(f(x),x)->g,{n-1});"
							+"ff/.f(x)->y"
							+")");
					// Set only after both evaluations, so neither gate check lets work through
					// while mSelfUtilities is still being built.
					mIsSelfEngineLoaded=true;
					
					// The init listener is called on the Handler's thread and then cleared, so it
					// fires at most once per registration.
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							if(mOnSelfEngineInitCompletedListener!=null){
								mOnSelfEngineInitCompletedListener.onInit();
								mOnSelfEngineInitCompletedListener=null;
							}
						}});
				}
			}.start();
	}
	
	public void setMainActivity(Context activity){
		mMainContext=activity;
	}
	
	public void setOnSelfEngineInitCompletedListener(OnSelfEngineInitCompletedListener li){
		mOnSelfEngineInitCompletedListener=li;
		
	}
	
	public void setOnCompleteListener(OnCompleteListener li){
		mOnCompleteListener=li;
	}
	
	/**
	 * Any type other than SELF_ENGINE goes to the web engine. A refusal by a gate check reaches
	 * the listener synchronously on the calling thread, not through the Handler.
	 */
	public void calculate(int type,final String expression,final boolean castToDecimal){
		
		if(type==SELF_ENGINE)
			calculateBySelfEngine(expression,castToDecimal);
		else
			calculateByWebEngine(expression,castToDecimal);
		
	}
	
	/**
	 * Does nothing unless that engine is running. The self-engine thread keeps running; clearing
	 * the flag and reference makes postSuccess and postFailure drop its outcome and lets a new
	 * calculate start. The web thread is also interrupted.
	 */
	public void cancelCalculating(int engineType){
		if(engineType==SELF_ENGINE&&mIsSelfEngineRunning
				&&mSelfEngineThread!=null){
			mIsSelfEngineRunning=false;
			this.mSelfEngineThread=null;
		}
		else if(engineType==WEB_ENGINE&&mIsWebEngineRunning
				&&mWebEngineThread!=null){
			
			mWebEngineThread.interrupt();
			mIsWebEngineRunning=false;
			mWebEngineThread=null;
		}
	}
	/**
	 * An IExpr sent to the web engine is queried by its toString text.
	 */
	public void calculate(int type,final IExpr expression,final boolean castToDecimal){
		
		if(type==SELF_ENGINE)
			calculateBySelfEngine(expression,castToDecimal);
		else
			calculateByWebEngine(expression.toString(),castToDecimal);
		
	}
	
	//self engine
	private void calculateBySelfEngine(
			final String expression,final boolean castToDecimal){
		
		if(!callSelfEngine())
			return;
		
		mIsSelfEngineRunning=true;
		// The thread is assigned before it starts, so it already equals mSelfEngineThread when it
		// posts.
		mSelfEngineThread=new Thread(){
			public void run(){
			
				Logger logger=Logger.getLogger();
				logger.print(expression+"(in String):calculating by selfEngine"
						+",castToDecimal:"+String.valueOf(castToDecimal));
				IExpr result=null;
				try {
					
					// A '.' anywhere in the text makes the answer decimal even when castToDecimal
					// is false; for example, "1.5+1" is converted with N.
					boolean needToDecimal=(castToDecimal||expression.
							indexOf('.')>=0);
				
					// Decimal numbers are first rewritten as exact reduced fractions, so
					// FullSimplify works on exact values and N is applied afterwards only when
					// needed.
					result=mSelfUtilities.evaluate("FullSimplify("+Parser.
							convertToFraction(expression)
							+")");
					
					if(needToDecimal){
						result=mSelfUtilities.evaluate(F.N(result));
					}
					
					
					logger.print("result:"+result.toString());
					postSuccess(SELF_ENGINE,result);
					
					
				} catch (SyntaxError e) {
					postFailure(SELF_ENGINE, OnCompleteListener.FAILED_SYNTAX_ERROR);
				} catch (MathException e) {
					logger.print(e);
					postFailure(SELF_ENGINE, OnCompleteListener.FAILED_CALCULATING_WRONG);
				} catch (StackOverflowError e){
					// Deep recursion inside Symja surfaces as an Error; it is caught here and
					// reported as a too-complex calculation.
					logger.print("wrong:stackOverFlow");
					postFailure(SELF_ENGINE, OnCompleteListener.FAILED_CALCULATING_COMPLEXITY);
				}finally{
					// Reset only after posting, because postSuccess and postFailure post only
					// while this flag is still set, and only by the current thread.
					if(mSelfEngineThread==this)
						mIsSelfEngineRunning=false;
				}
			}
			
		};
		mSelfEngineThread.start();
		
	}
	
	/**
	 * Unlike the String overload, this one adds no FullSimplify wrapping and no fraction
	 * conversion, and only castToDecimal, not a '.', decides whether N is applied.
	 */
	private void calculateBySelfEngine(
			final IExpr expr,final boolean castToDecimal){
		
		if(!callSelfEngine())
			return;
		
		mIsSelfEngineRunning=true;
		mSelfEngineThread=new Thread(){
			public void run(){
			
				Logger logger=Logger.getLogger();
				logger.print(expr.toString()+"(in IExpr):calculating by selfEngine"
						+",castToDecimal:"+String.valueOf(castToDecimal));
				IExpr result=null;
				try {
					
					// Symja evaluates an IExpr with the engine bound to the calling thread; the
					// String overload binds it itself, this one needs it done here.
					EvalEngine.set(mSelfEngine);
					result=expr;
					if(castToDecimal){
						// N wraps the expression before evaluation, so one evaluate call both
						// computes and converts to a decimal.
						result=F.N(result);
					}
					
					result=mSelfUtilities.evaluate(result);
					logger.print("result:"+result.toString());
					postSuccess(SELF_ENGINE,result);
					
					
				} catch (SyntaxError e) {
					postFailure(
							SELF_ENGINE, 
							OnCompleteListener.FAILED_SYNTAX_ERROR);
				} catch (MathException e) {
					logger.print(e);
					postFailure(
							SELF_ENGINE, 
							OnCompleteListener.FAILED_CALCULATING_WRONG);
				} catch (StackOverflowError e){
					logger.print("wrong:stackOverFlow");
					postFailure(
							SELF_ENGINE, 
							OnCompleteListener.FAILED_CALCULATING_COMPLEXITY);
				}finally{
					if(mSelfEngineThread==this)
						mIsSelfEngineRunning=false;
				}
			}
			
		};
		mSelfEngineThread.start();
		
	}
	
	
	//calculate by web engine
	private void calculateByWebEngine(final String expression,final boolean castToDecimal){
		
		if(!callWebEngine())
			return;
		
		// The key is rotated on the calling thread before the worker starts; both requests of this
		// calculation use it.
		mCurApiKey=obtainNextApiKey();
		
		mIsWebEngineRunning=true;
		mWebEngineThread=new Thread(){
			public void run(){
				Logger logger=Logger.getLogger();
				logger.print(expression+":calculating by WebEngine,castToDecimal:"
						+String.valueOf(castToDecimal));
				try {
					String prefix=null;
					String result=null;		
					boolean isNumeric=castToDecimal||expression.
							indexOf('.')>=0;
					if(isNumeric){
						
						// Put in front of the expression in the query. postProcessingByWebEngine
						// strips a trailing "+0." from results.
						prefix="0.0+";
						result = NUMBERIC_FORMAT_URL_API;
					
					}
					else{
						prefix="0+";
						result = FORMAT_URL_API;
					
					}
					// First request: the prefixed, URL-encoded expression, e.g. "1/3" with
					// castToDecimal is sent as the input "0.0+1/3" with the more-digits podstate.
					result=calculatingInNetwork(new URL(String.format(result,URLEncoder.
							encode(prefix+expression,"utf-8")
							,mCurApiKey)));
					
					if(result!=null){
						// The second request asks for FullSimplify of the first answer, after
						// processingFunc has moved function arguments before their powers. Its
						// answer replaces the first only when its text is strictly shorter, and a
						// null answer keeps the first; an exception from it still ends the whole
						// calculation in the catch blocks.
						String optimizeResult=calculatingInNetwork(
							new URL(String.
									format(FORMAT_URL_API,URLEncoder.
									encode("FullSimplify("+
											processingFunc(result)
											+")"
											,"utf-8")
									,mCurApiKey)));
						
						if(optimizeResult!=null
								&&optimizeResult.length()
								<result.length()){
							result=optimizeResult;
						}
					}
					if(result==null){
						postFailure(WEB_ENGINE,OnCompleteListener.FAILED_CALCULATING_WRONG);
					}
					else{

						// Parsing uses mSelfEngine; callWebEngine refuses until init has finished.
						postSuccess(WEB_ENGINE,mSelfEngine.parse(postProcessingByWebEngine(result)));
					}
				} catch (SocketTimeoutException e) {
					// SocketTimeoutException is a subclass of IOException, so it must be caught
					// first to get its own code; the connect timeout is set in
					// calculatingInNetwork.
					postFailure(WEB_ENGINE
							,OnCompleteListener.FAILED_CONNECTING_TIMEOUT);
				} catch (ClosedByInterruptException e){
					// ClosedByInterruptException is also an IOException; catching it first means
					// an interrupted worker posts nothing.
					logger.print("WebEngine closed By InterruptException");
				}catch (IOException e) {	
					postFailure(WEB_ENGINE
							,OnCompleteListener.FAILED_NETWORK_ANOMALY);
				} catch (SyntaxError e) {
				//the web result could not be parsed
					postFailure(WEB_ENGINE
							,OnCompleteListener.FAILED_CALCULATING_WRONG);
				}
				// Only the still-registered thread clears the flag, so a worker superseded after a
				// cancel does not mark a newer calculation as finished.
				if(mWebEngineThread==this)
					mIsWebEngineRunning=false;
			}
		};
		mWebEngineThread.start();
		
	}
	
	/**
	 * Duplicates are kept, and each occurrence gets its own turn in the rotation.
	 */
	public void addApiKey(String apiKey){
		mApiKeys.add(apiKey);
	}
	
	/**
	 * Removes the first equal entry and leaves mCurApiKeyIndex as is; for a non-negative index,
	 * the modulo in obtainNextApiKey brings it back in range, e.g. index 2 with two keys left
	 * gives (2+1)%2=1.
	 */
	public void removeApiKey(String apiKey){		
		mApiKeys.remove(apiKey);
	}
	
	public void clearApiKeys(){
		mApiKeys.clear();
	}
	
	/**
	 * The stored index is the last key used, and the next web calculation takes the one after it;
	 * setting 0 with three keys makes the next call use element 1.
	 */
	public void setApiKeyIndex(int index){
		mCurApiKeyIndex=index;
	}
	
	public int getApiKeyIndex(){
		return mCurApiKeyIndex;
	}
	
	/**
	 * Round robin over mApiKeys: with three keys and index 2, (2+1)%3 gives 0, wrapping to the
	 * first key. With an empty list, the default key is returned and the index is left untouched.
	 */
	private String obtainNextApiKey(){
		String result=null;
		if(mApiKeys.size()==0){
			result=DEFAULT_API_KEY;
		}else{
			mCurApiKeyIndex=(mCurApiKeyIndex+1)
											%mApiKeys.size();
			result=mApiKeys
					.get(mCurApiKeyIndex);
		}
		return result;
	}
	
	/**
	 * Returns true only when the engine is loaded and idle; otherwise it tells the listener
	 * directly, on the calling thread, why the call was refused.
	 */
	private boolean callSelfEngine(){
		boolean result=false;
		if(!mIsSelfEngineLoaded){
			if(mOnCompleteListener!=null)
				mOnCompleteListener.onFailed(SELF_ENGINE, 
						OnCompleteListener.FAILED_SELF_ENGINE_NOT_INIT);
		}
		else if(mIsSelfEngineRunning){
			
			if(mOnCompleteListener!=null)
				mOnCompleteListener.onFailed(SELF_ENGINE, 
						OnCompleteListener.FAILED_SELF_ENGINE_RUNNING);
		}
		else result=true;
		
		return result;
	}
	
	/**
	 * The web engine is refused until the local engine is loaded, because its answers are parsed
	 * with mSelfEngine. A running web calculation does not block the self engine, nor the reverse.
	 */
	private boolean callWebEngine(){
		boolean result=true;
		
		if(!mIsSelfEngineLoaded){
			if(mOnCompleteListener!=null)
				mOnCompleteListener.onFailed(WEB_ENGINE, 
						OnCompleteListener.FAILED_SELF_ENGINE_NOT_INIT);
			result=false;
		}
		else if(mIsWebEngineRunning){
			
			if(mOnCompleteListener!=null)
				mOnCompleteListener.onFailed(WEB_ENGINE, 
						OnCompleteListener.FAILED_WEB_ENGINE_RUNNING);
			result=false;
		}
		
		return result;
		
	}
	/**
	 * Drops the result when the engine's running flag is already cleared, or when the calling
	 * thread is no longer the engine's current one, which is how cancellation takes effect. Both
	 * engines share mCurRunningEngine and mCurResult, which are
	 * read later on the main thread.
	 */
	private void postSuccess(int engineType,IExpr result){
		if((engineType==SELF_ENGINE&&mIsSelfEngineRunning&&Thread.currentThread()==mSelfEngineThread)||
				(engineType==WEB_ENGINE&&mIsWebEngineRunning&&Thread.currentThread()==mWebEngineThread)){
			this.mCurRunningEngine=engineType;
			mCurResult=result;
			mHandler.post(mSuccessRunnable);
		}
	}
	
	/**
	 * Uses the same gate as postSuccess; a dropped failure leaves mCurWrongCode unchanged.
	 */
	private void postFailure(int engineType,int wrongCode){
		if((engineType==SELF_ENGINE&&mIsSelfEngineRunning&&Thread.currentThread()==mSelfEngineThread)||
				(engineType==WEB_ENGINE&&mIsWebEngineRunning&&Thread.currentThread()==mWebEngineThread)){
			this.mCurRunningEngine=engineType;
			mCurWrongCode=wrongCode;
			mHandler.post(mFailureRunnable);
		}
	}
	
	//utilities
	private String calculatingInNetwork(URL url) throws IOException{
		// Sends one query and returns the first plaintext of the Result pod, or null when the
		// response lacks success='true', lacks error='false' or has no plaintext. IOExceptions
		// propagate to the worker, and the reader is closed in finally when it was opened.
		BufferedReader br = null;
		String result=null;
		Logger logger=Logger.getLogger();
		// Records one analytics event per request, tagged with the current key.
		MobclickAgent.onEvent(mMainContext, "callWebApi", mCurApiKey);
		try {
			URLConnection conn= url.openConnection();
			// This 8000 ms limit applies to establishing the connection only; no read timeout is
			// set here.
			conn.setConnectTimeout(8000);
			conn.connect();
			br=new BufferedReader(new InputStreamReader
					(conn.getInputStream()));
			String line="";
			StringBuilder temp=new StringBuilder();
			StringBuilder logText=new StringBuilder();
			while((line=br.readLine())!=null){
				// Lines are joined without separators because '.' in the patterns does not match
				// line breaks; logText keeps the breaks only for the log.
				temp.append(line);
				logText.append(line)
					.append('\n');
			}
			
			logger.print("result::\n"+logText.toString());
			String content=temp.toString();
			boolean success=false;
			// error starts true and success starts false, so a response without either attribute
			// counts as failed; Boolean.valueOf yields true only for "true", ignoring case.
			boolean error=true;
			
			Matcher m1=mSuccessPattern.matcher(content);
			Matcher m2=mErrorPattern.matcher(content);
			Matcher m3=mResultPattern.matcher(content);
			if(m1.find()){
				success=Boolean.valueOf(m1.group(1));
			}
			
			if(m2.find()){
				error=Boolean.valueOf(m2.group(1));
			}
			
			if(m3.find()){
				result=m3.group(1);
			}
			
			//the query failed; error code 10 means the api key is invalid
			if(!success||error||result==null){
				
				if(content.contains("<code>10</code>")){
					MobclickAgent.onEvent(mMainContext, "InvalidApiKey", mCurApiKey);
				}
				result=null;
			}
		} finally{
			if(br!=null){
				try{
				br.close();
				}catch(Exception e){
					
				}
			}
		}
		return result;
		
	}
	
	/**
	 * Turns a plaintext answer into Symja input. It cuts at the first '~' and then at the first
	 * '=', removes "...", and replaces '×' with '*' and " (" with "*(". It then drops a trailing
	 * "+0." or ".", renames the inverse functions to their Arc forms and sgn to sign, and finally
	 * runs processingFunc.
	 */
	private static String postProcessingByWebEngine(String expression){
		String result;
		int closure=expression.indexOf('~');
		if(closure!=-1){
			result=expression.substring(0, closure);
		}else{
			result= expression;
		}
		closure=result.indexOf('=');
		if(closure!=-1){
			result= result.substring(0, closure);
		}
		result= result.replace("...", "").replace('×', '*').replace(" (", "*(");
		int lastCharIndex=result.length()-1;
		// For "3.14+0.", the length is 7 and lastCharIndex is 6, so substring(0,4) keeps "3.14"; a
		// bare "5." becomes "5".
		if(result.endsWith("+0.")){
			result=result.substring(0, lastCharIndex-2);
		}else if(result.endsWith(".")){
			result=result.substring(0,lastCharIndex);
		}
		
		
		// The inverse forms must be renamed here because processingFunc skips "^(-1)" powers.
		// "sinh^(-1)" is untouched by the "sin^(-1)" replacement, since the 'h' breaks that match.
		result=result.replace("sin^(-1)", "ArcSin").replace("cos^(-1)", "ArcCos")
				.replace("tan^(-1)", "ArcTan").replace("cot^(-1)", "ArcCot")
				.replace("sec^(-1)", "ArcSec").replace("csc^(-1)", "ArcCsc")
				.replace("sinh^(-1)", "ArcSinh").replace("cosh^(-1)", "ArcCosh")
				.replace("tanh^(-1)", "ArcTanh").replace("coth^(-1)", "ArcCoth")
				.replace("sech^(-1)", "ArcSech").replace("csch^(-1)", "ArcCsch").replace("sgn", "sign");
		return processingFunc(result);
	}
	
	//moves the argument of a powered function in front of its power,
	//e.g. "sin^(2)(x)" becomes "sin(x)^(2)"
	private static String processingFunc(String string){
		// Matches and all indexes come from the unmodified input. A power without brackets is
		// handled too: in "sin^2(x)" the '^' is followed by '2', the scan finds '(' at 5 and its
		// matching ')' at 7, and the pieces "sin", "(x)" and "^2" give "sin(x)^2".
		Matcher m=mFunPattern.matcher(string);
		String result=string;
		int len=string.length();
		while (m.find()) {
			int endIndex=m.end();//index of the char after '^'
			if(string.charAt(endIndex)=='('){
				// An "(-1)" power is left in place.
				if(endIndex+3<len&&string.substring(endIndex,
						endIndex+4).equals("(-1)")){
					continue;
				}
				int powerLastIndex=indexOfRightBracket(string,endIndex);
				// A swap happens only when the bracketed power is directly followed by a bracketed
				// argument; otherwise the text stays as it is.
				if(string.charAt(powerLastIndex+1)=='('){
					int diShuLastIndex=indexOfRightBracket(
							string,powerLastIndex+1);
					result=result.substring(0,endIndex-1)
							+result.substring(powerLastIndex+1,
							diShuLastIndex+1)+result.substring(
							endIndex-1,powerLastIndex+1)+result.
							substring(diShuLastIndex+1);
				}
			}else{
				int diShuFirstIndex=endIndex;
				for(;diShuFirstIndex<len&&string.
						charAt(diShuFirstIndex)!='(';diShuFirstIndex++){
				}
				if(diShuFirstIndex!=len){
					int diShuLastIndex=indexOfRightBracket(
							string, diShuFirstIndex);
					result=result.substring(0,endIndex-1)
							+result.substring(diShuFirstIndex,
							diShuLastIndex+1)+result.substring(
							endIndex-1,diShuFirstIndex)+result.
							substring(diShuLastIndex+1);
					
				}
			}
		}
		return result;
	}
	
	/**
	 * Given the index of an opening bracket, scans right counting depth and returns the index of
	 * its matching ')', or -1 when there is none. In "(a(b))" from 0, the depth rises to 1 at
	 * index 2, falls to 0 at 4 and to -1 at 5, which is returned.
	 */
	private static int indexOfRightBracket(String content, int start){
		int len=content.length();
		int bracket=0;
		for(int i=start+1;i<len;i++){
			char c=content.charAt(i);
			switch(c){
			case '(':
				bracket++;
				break;
			case ')':
				bracket--;
				if(bracket==-1){
					return i;
				}break;
			}	
		}
		return -1;
	}
	/**
	 * In the code shown, codes 0 and 2 come only from the web worker, 1 from both workers, and 3
	 * and 4 only from the self-engine worker. Codes 6 to 8 come from the gate checks, and 5 is
	 * raised nowhere.
	 */
	public static interface OnCompleteListener{		
		//the web engine error code===============================
		public static final int FAILED_CONNECTING_TIMEOUT=0;
		public static final int FAILED_CALCULATING_WRONG=1;
		public static final int FAILED_NETWORK_ANOMALY=2;
		
		
		// Both of the engine error code====================================
		public static final int FAILED_CALCULATING_COMPLEXITY=3;
		public static final int FAILED_SYNTAX_ERROR=4;
		public static final int FAILED_UNKNOWN=5;
		public static final int FAILED_SELF_ENGINE_NOT_INIT=6;
		public static final int FAILED_SELF_ENGINE_RUNNING=7;
		public static final int FAILED_WEB_ENGINE_RUNNING=8;
		
		public void onSucceed(int engineType, IExpr result);
		public void onFailed(int engineType, int wrongCode);
	}
	
	public static interface OnSelfEngineInitCompletedListener{
		public void onInit();
	}
}
