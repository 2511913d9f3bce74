/*
 * Turns a Symja expression tree into the calculator's display layout: a NormalMode that holds key
 * symbols (digits, signs, constants, variables) and nested modes for fractions, brackets, roots,
 * powers, logarithms and named functions. convert is the only public entry; it handles numbers,
 * constants, sums, products, powers and the six variables itself, and hands every other shape to
 * convert2Case. convert2Case builds nested modes by calling convert again on each part, each time
 * with its own fresh builder. resolveTimesPower lays out a product as a fraction when it has a
 * denominator, and digitString2Keys spells numeric strings as keys. Unknown shapes raise
 * UnknownExprException, and a NaN number raises NaNException.
 */
package telsaren.magic.calculator.express;

import java.math.BigDecimal;
import java.util.LinkedList;

import org.apfloat.Apcomplex;
import org.apfloat.Apfloat;
import org.matheclipse.core.expression.ApcomplexNum;
import org.matheclipse.core.expression.ApfloatNum;
import org.matheclipse.core.expression.F;
import org.matheclipse.core.expression.IntegerSym;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IASTAppendable;
import org.matheclipse.core.interfaces.IComplex;
import org.matheclipse.core.interfaces.IComplexNum;
import org.matheclipse.core.interfaces.IExpr;
import org.matheclipse.core.interfaces.IFraction;
import org.matheclipse.core.interfaces.IInteger;
import org.matheclipse.core.interfaces.INum;
import org.matheclipse.core.interfaces.INumber;
import org.matheclipse.core.interfaces.IRational;
import org.matheclipse.core.interfaces.ISymbol;

import telsaren.magic.calculator.display.Mode.BaoKuoMode;
import telsaren.magic.calculator.display.Mode.ExtractMode;
import telsaren.magic.calculator.display.Mode.FractionMode;
import telsaren.magic.calculator.display.Mode.FunctionMode;
import telsaren.magic.calculator.display.Mode.LogMode;
import telsaren.magic.calculator.display.Mode.NormalMode;
import telsaren.magic.calculator.display.Mode.PowerMode;

public class Expr2Mode {
    /**
     * One list that every digitString2Keys call returns; each call empties it first, so a result
     * must be appended before the next call.
     */
    private static final LinkedList<ComputeKey> KEYS_LIST = new LinkedList<>();
    /**
     * Function heads that Symja has no isXxx test for here; convert2Case matches them with isAST.
     */
    private static final ISymbol Cot            = F.$s("Cot");
    private static final ISymbol Sec            = F.$s("Sec");
    private static final ISymbol Csc            = F.$s("Csc");
    private static final ISymbol ArcCot         = F.$s("ArcCot");
    private static final ISymbol ArcSec         = F.$s("ArcSec");
    private static final ISymbol ArcCsc         = F.$s("ArcCsc");
    private static final ISymbol Coth           = F.$s("Coth");
    private static final ISymbol Sech           = F.$s("Sech");
    private static final ISymbol Csch           = F.$s("Csch");
    private static final ISymbol ArcCoth        = F.$s("ArcCoth");
    private static final ISymbol ArcSech        = F.$s("ArcSech");
    private static final ISymbol ArcCsch        = F.$s("ArcCsch");
    private static final ISymbol Log            = F.$s("Log");
    private static final ISymbol Abs            = F.$s("Abs");
    private static final ISymbol Sqrt            = F.$s("Sqrt");
    private static final ISymbol Sign           = F.$s("Sign");

    /**
     * Only the names of these symbols are used, through isVariable, to pick the X, Y, Z, a, b and
     * c keys.
     */
    private static final ISymbol x              = F.$s("x");
    private static final ISymbol y              = F.$s("y");
    private static final ISymbol z              = F.$s("z");
    private static final ISymbol a              = F.$s("a");
    private static final ISymbol b              = F.$s("b");
    private static final ISymbol c              = F.$s("c");

    /**
     * Appends the keys and modes for expr to builder and returns builder.build() only when
     * needCreate is true; with false it returns null and the caller keeps filling its own builder.
     * The order of the branches matters: the exact numeric tests come before the general isPlus,
     * isTimes and isPower tests. Any symbol other than the six variables falls through to
     * convert2Case, which throws.
     */
    public static NormalMode convert(IExpr expr, NormalMode.Builder builder,final boolean needCreate) throws UnknownExprException, NaNException {


        // A null builder only makes sense with needCreate true, since otherwise the new builder is
        // lost and nothing reaches the caller.
        if(builder == null) {
            builder = new NormalMode.Builder(false);
        }

        // Apfloat's pretty toString gives fixed-point digits with no exponent letter, which
        // digitString2Keys could not spell.
        if(expr instanceof ApfloatNum) {
            Apfloat apfloat = ((ApfloatNum) expr).apfloatValue();
            builder.append(digitString2Keys(apfloat.toString(true)));
        } else if(expr instanceof  ApcomplexNum) {
            Apcomplex apcomplex = ((ApcomplexNum) expr).apcomplexValue();
            // A zero real part is left out, so a purely imaginary value shows as just its
            // imaginary part. A '+' is added only for a positive imaginary part, because a
            // negative one brings its own '-' from its digit string.
            if(apcomplex.real().signum() != 0) {
                builder.append(digitString2Keys(apcomplex.real().toString(true)));
                if(apcomplex.imag().signum() > 0) {
                    builder.append(ComputeKey.Add);
                }
            }

            // Unit coefficients are not shown: 1 gives just "i", and -1 gives "-i".
            String imStr = apcomplex.imag().toString(true);
            if("-1".equals(imStr)) {
                builder.append(ComputeKey.Minus);
            } else if(!"1".equals(imStr)) {
                builder.append(digitString2Keys(imStr));
            }
            builder.append(ComputeKey.I);
        } else if(expr == F.E) {
            builder.append(ComputeKey.E);
        } else if(expr == F.Pi) {
            builder.append(ComputeKey.PI);
        } else if(expr.isDirectedInfinity()) {
            IAST ast = (IAST) expr;
            if(ast.size() == 2 && ast.getAt(1).isNegative()) {
                builder.append(ComputeKey.Minus);
            }
            builder.append(ComputeKey.Infinity);
        } else if(expr.isInteger() || (expr instanceof INum)) {
            final String numStr = expr.toString().replace("*10^", "E");
            //dealwith something like this "1.0E10"
            final int p1=numStr.indexOf('E');
            // Example: "1.5E10" becomes Times(1.5, Power(10, 10)). The Times branch puts a
            // Multiply key before 10^10, because a power with a numeric base sits after the first
            // factor, so it shows as 1.5×10¹⁰. For "1.5E-3" the negative power makes
            // resolveTimesPower show 1.5 over 10³.
            if(p1 != -1) {
                // The exponent text is parsed as a base-10 integer. This call passes needCreate
                // false, so it fills the same builder.
                convert(F.Times(F.num(numStr.substring(0,p1)), F.Power(F.integer(10L), F.integer(numStr.substring(p1+1),10))),builder,false);
            } else
                builder.append(digitString2Keys(numStr));
        } else if(expr.isComplexNumeric()) {
            IComplexNum iCn = (IComplexNum) expr;
            if(!iCn.re().isZero()) {
                builder.append(digitString2Keys(BigDecimal.valueOf(iCn.getRealPart()).toPlainString()));
                if(iCn.im().isPositive()) {
                    builder.append(ComputeKey.Add);
                }
            }

            // The parts here come from doubles, written out in plain digits with no exponent, so
            // unit values are compared in their "1.0" and "-1.0" string form.
            String imStr = BigDecimal.valueOf(iCn.getImaginaryPart()).toPlainString();
            if("1.0".equals(imStr)) {
                builder.append(ComputeKey.I);
            } else if("-1.0".equals(imStr)) {
                builder.append(ComputeKey.Minus).append(ComputeKey.I);
            } else {
                builder.append(digitString2Keys(imStr)).append(ComputeKey.I);
            }
        } else if(expr.isComplex()) {
            IComplex c = (IComplex) expr;
            if(!c.re().isZero()) {
                // A negative integer part is spelled by digitString2Keys with its own leading '-'.
                if(c.re() instanceof  IInteger) {
                    builder.append(digitString2Keys(c.re().toString()));
                } else {
                    convert2Case(c.re(), builder);
                }

                if(c.im().isPositive()) {
                    builder.append(ComputeKey.Add);
                }
            }


            if(c.im() instanceof  IInteger) {
                String imStr = c.im().toString();
                if("-1".equals(imStr)) {
                    builder.append(ComputeKey.Minus);
                } else if(!"1".equals(imStr)) {
                    builder.append(digitString2Keys(imStr));
                }
            } else {
                convert2Case(c.im(), builder);
            }
            builder.append(ComputeKey.I);
        } else if(expr.isPlus()) {
            IAST ast = (IAST) expr;
            for(int i = 1; i < ast.size(); ++i) {
                final IExpr itemExpr = ast.getAt(i);
                if(i > 1 && isPositive(itemExpr)) {
                    builder.append(ComputeKey.Add);
                }
                convert(itemExpr, builder, false);
            }
        } else if(expr.isTimes()) {
            IAST ast = (IAST) expr;
            int i = 1;
            int canMultiplyIndex = 1;
            final String firstItemStr = ast.getAt(1).toString();
            // A leading -1 factor is shown as a single '-' and skipped, so -x shows as "-x" and
            // not as "-1x".
            if("-1".equals(firstItemStr) || "-1.0".equals(firstItemStr)) {
                builder.append(ComputeKey.Minus);
                 i = canMultiplyIndex = 2;
            }

            // When the product has a denominator, resolveTimesPower lays out the whole product as
            // one fraction and this loop is skipped.
            if(!resolveTimesPower(ast, i, builder)) {
                for (; i < ast.size(); ++i) {
                    final IExpr itemExpr = ast.getAt(i);
                    if(itemExpr.isPlus()) {
                        convert2Case(itemExpr, builder);
                    } else {
                        // Factors are otherwise placed side by side, as in "2x". A Multiply key
                        // goes before a later power with a numeric base, so 3·2^x does not show as
                        // the run "32^x".
                        if(i > canMultiplyIndex && itemExpr.isPower() && itemExpr.getAt(1).isNumber()) {
                            builder.append(ComputeKey.Multiply);
                        }
                        convert(itemExpr, builder, false);
                    }
                }
            }
        } else if(expr.isPower()) {
            // A chain of nested powers is folded into one exponent by multiplying the exponents,
            // so (x²)³ becomes x with exponent 6. The loop ends on the first base that is not
            // itself a power.
            IExpr zhiShuExpr = IntegerSym.valueOf(1L);
            while(expr.isPower()) {
                IAST ast = (IAST) expr;
                zhiShuExpr = zhiShuExpr.times(ast.getAt(2));
                expr = ast.getAt(1);
            }

            // normalize is called so that a product that has become a whole number compares as "1"
            // below.
            if(zhiShuExpr instanceof IFraction) {
                zhiShuExpr = ((IFraction) zhiShuExpr).normalize();
            }

            final String zhiStr = zhiShuExpr.toString();
            // A total exponent of 1 shows the base alone. This call passes needCreate through, so
            // the caller's wish to get a built mode is kept.
            if("1".equals(zhiStr) || "1.0".equals(zhiStr)) {
                return convert(expr, builder, needCreate);
            } else {
                convert2Case(F.Power(expr, zhiShuExpr), builder);
            }
        } else if(isVariable(expr, x)) {
            builder.append(ComputeKey.X);
        } else if(isVariable(expr, y)) {
            builder.append(ComputeKey.Y);
        }else if(isVariable(expr, z)) {
            builder.append(ComputeKey.Z);
        }  else if(isVariable(expr, a)) {
            builder.append(ComputeKey.a);
        }  else if(isVariable(expr, b)) {
            builder.append(ComputeKey.b);
        }  else if(isVariable(expr, c)) {
            builder.append(ComputeKey.c);
        } else {
            convert2Case(expr, builder);
        }
        // Only the top-level call usually asks for a built mode; recursive calls pass false and
        // share the caller's builder.
        return needCreate ? builder.build() : null;
    }

    /**
     * Each Symja engine keeps its own user symbols, so a variable is told by its name.
     */
    private static boolean isVariable(IExpr expr, ISymbol variable) {
        return expr.isSymbol() && ((ISymbol) expr).getSymbolName().equals(variable.getSymbolName());
    }

    /**
     * Handles every shape that needs a nested mode, appending exactly one mode (sometimes preceded
     * by a '-') to baseBuilder. Each nested part is converted with its own new builder through
     * convert(…, null, true). Throws UnknownExprException for any head it does not know.
     */
    private static void convert2Case(final IExpr expr, NormalMode.Builder baseBuilder) throws UnknownExprException, NaNException {
        // The numerator is shown by its absolute value with the sign placed before the fraction,
        // so -3/4 shows as "-" followed by 3 over 4.
        if(expr.isFraction()) {
            IFraction f = (IFraction) expr;
            FractionMode.Builder fbuilder = new FractionMode.Builder();
            fbuilder.setUpMode(convert(f.getNumerator().eabs(), null, true));
            fbuilder.setDownMode(convert(f.getDenominator(), null, true));
            if(f.getNumerator().isNegative()) {
                baseBuilder.append(ComputeKey.Minus);
            }
            baseBuilder.append(fbuilder.build());
        } else if(expr.isPlus()) {
            BaoKuoMode.Builder baoKuoBuilder = new BaoKuoMode.Builder();
            NormalMode.Builder normalBuilder = new NormalMode.Builder(false);
            baoKuoBuilder.setType(BaoKuoMode.Type.KuoHao);
            baoKuoBuilder.setContentMode(convert(expr, normalBuilder, true));
            baseBuilder.append(baoKuoBuilder.build());
        } else if(expr.isPower()) {
            IAST ast = (IAST) expr;
            IExpr zhiShuExpr = ast.getAt(2);
            if(zhiShuExpr instanceof  IFraction) {
                IFraction zhiShuFra =(IFraction) zhiShuExpr;
                if("1".equals(zhiShuFra.getNumerator().toString())) {
                    ExtractMode.Builder extractBuilder = new ExtractMode.Builder();
                    // The index check uses the denominator's text, so only the exact integer 2
                    // drops the index.
                    if("2".equals(zhiShuFra.getDenominator().toString())) {
                        extractBuilder.setZhiShuMode(new NormalMode.Builder(false).build());
                    } else {
                        extractBuilder.setZhiShuMode(convert(zhiShuFra.getDenominator(), null, true));
                    }
                    extractBuilder.setDiShuMode(convert(ast.getAt(1), null, true));
                    baseBuilder.append(extractBuilder.build());
                    return;
                }
            }

            final String zhiShuStr = zhiShuExpr.toString();
            if("-1".equals(zhiShuStr) || "-1.0".equals(zhiShuStr)) {
                FractionMode.Builder fraBuilder = new FractionMode.Builder();
                fraBuilder.setUpMode(convert(IntegerSym.valueOf(1L), null, true));
                fraBuilder.setDownMode(convert(ast.getAt(1), null, true));
                baseBuilder.append(fraBuilder.build());
            } else {
                PowerMode.Builder chengFangBuilder = new PowerMode.Builder();
                NormalMode.Builder zhiShuNolBuilder = new NormalMode.Builder(false);
                convert(zhiShuExpr, zhiShuNolBuilder, false);
                chengFangBuilder.setZhiShuMode(zhiShuNolBuilder.build());
                // A compound base, such as a sum, a product or a function call, is put in brackets
                // so (x+1)² is not read as x+1²; a plain number or symbol is not.
                if (ast.getAt(1).isAST()) {
                    chengFangBuilder.setDiShuMode(new BaoKuoMode.Builder().setContentMode(convert(ast.getAt(1), null, true)).setType(BaoKuoMode.Type.KuoHao).build());
                } else {
                    chengFangBuilder.setDiShuMode(convert(ast.getAt(1), null, true));
                }
                baseBuilder.append(chengFangBuilder.build());
            }
        } else if(expr.isAST(Log)) {
            IAST ast = (IAST) expr;
            if(ast.size() == 2) {
                FunctionMode.Builder funBuilder = new FunctionMode.Builder();
                funBuilder.setType(ComputeKey.Ln).setContentMode(convert(ast.getAt(1), null, true));
                baseBuilder.append(funBuilder.build());
            } else {
                IExpr diShuExpr  = ast.getAt(1);
                final String diShuStr = diShuExpr.toString();
                if("10".equals(diShuStr) || "10.0".equals(diShuStr)) {
                    FunctionMode.Builder funBuilder = new FunctionMode.Builder();
                    funBuilder.setType(ComputeKey.Lg).setContentMode(convert(ast.getAt(2), null, true));
                    baseBuilder.append(funBuilder.build());
                } else {
                    LogMode.Builder logBuilder = new LogMode.Builder();
                    if(diShuExpr instanceof  IFraction) {
                        IFraction diShuF =(IFraction) diShuExpr;
                        // A base of the form 1/n shows as -log base n, because the log to base 1/n
                        // equals minus the log to base n. For example, Log[1/2, 8] shows as
                        // "-log₂8".
                        if("1".equals(diShuF.getNumerator().toString())) {
                           baseBuilder.append(ComputeKey.Minus);
                            logBuilder.setDiShuMode(convert(diShuF.getDenominator(),null,true)).
                                    setZhengShuMode(convert(ast.getAt(2),null,true));
                           baseBuilder.append(logBuilder.build());
                            return;
                        }
                    }

                    logBuilder.setDiShuMode(convert(diShuExpr,null,true)).
                            setZhengShuMode(convert(ast.getAt(2),null,true));
                    baseBuilder.append(logBuilder.build());
                }
            }
        } else if(expr.isSin()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Sin).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isCos()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Cos).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isTan()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Tan).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isArcSin()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Asin).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isArcCos()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Acos).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isArcTan()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Atan).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isSinh()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Sinh).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isCosh()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Cosh).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isTanh()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Tanh).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isArcSinh()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Asinh).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isArcCosh()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Acosh).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isArcTanh()) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Atanh).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Cot)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Cot).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Csc)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Csc).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Sec)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Sec).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Coth)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Coth).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Sech)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Sech).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Csch)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Csch).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(ArcCot)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Acot).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(ArcSec)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Asec).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(ArcCsc)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Acsc).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(ArcCoth)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Acoth).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(ArcSech)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Asech).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(ArcCsch)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Acsch).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        }  else if(expr.isAST(Sign)) {
            IAST ast = (IAST) expr;
            FunctionMode.Builder funBuilder = new FunctionMode.Builder();
            funBuilder.setType(ComputeKey.Sign).setContentMode(convert(ast.getAt(1), null, true)).build();
            baseBuilder.append(funBuilder.build());
        } else if(expr.isAST(Abs)) {
            // Abs uses the absolute-value bracket type (JueDuiZhi) and not a function key, so |x|
            // is drawn with bars.
            baseBuilder.append(new BaoKuoMode.Builder().setType(BaoKuoMode.Type.JueDuiZhi).setContentMode(
                    convert(expr.getAt(1), null, true)
            ).build());
        } else if(expr.isAST(Sqrt)) {
            // Sqrt gets the same empty-index ExtractMode as a power of 1/2, so both show as the
            // same square root.
            baseBuilder.append(new ExtractMode.Builder().setZhiShuMode(new NormalMode.Builder(false).build()).
                    setDiShuMode(convert(expr.getAt(1), null, true)).build());
        } else {
            // Reached for any symbol other than x, y, z, a, b, c and for any head not listed
            // above; the message names the class and value of the expression.
            throw new UnknownExprException("unknown type of expr in the method convert2Mode: expr=(class:"+expr.getClass().getSimpleName()+",value:"+expr);
        }

    }


    /**
     * Returns true, after appending one FractionMode (and perhaps a '-') to builder, when the
     * factors from start on hold a denominator. That is the case when the first of them is a
     * rational whose denominator is not 1, or when any factor is a power with a negative exponent.
     * Returns false and appends nothing otherwise. start skips a leading -1 that the caller has
     * already shown.
     */
    private static boolean resolveTimesPower(IAST ast, int start, NormalMode.Builder builder) throws UnknownExprException, NaNException {
        final int size = ast.size();
        int i = start;
        int fengMuCount = 0;
        IASTAppendable fengMuExpr = F.Times();
        IASTAppendable fengZiExpr = F.Times();
        // Only the first factor is checked as a rational; later rationals are treated as ordinary
        // factors.
        if(ast.getAt(start).isRational()) {
            i++;
            IRational rational = (IRational)ast.getAt(start);
            final String numStr = rational.getDenominator().toString();
            if(!"1".equals(numStr) && !"1.0".equals(numStr)) {
                fengMuCount++;
            }
        }

        // The scan stops as soon as one denominator factor is found, because one is enough to
        // choose the fraction layout.
        for (; fengMuCount == 0 && i < size; ++i) {
            if (ast.getAt(i).isPower() && ast.getAt(i).getAt(2).isNegative()) {
                fengMuCount++;
            }
        }

        boolean resolved;
        if(fengMuCount > 0) {
            FractionMode.Builder fBuilder = new FractionMode.Builder();

            NormalMode.Builder fengmuBuilder = new NormalMode.Builder(false);
            NormalMode.Builder fengziBuilder = new NormalMode.Builder(false);
            // The sign of a leading rational is shown before the fraction, and its parts are added
            // only when they are not 1. For example, Times(2/3, x, y^-2) gets the numerator
            // factors 2 and x and the denominator factors 3 and y².
            if(ast.getAt(start).isRational()) {
                IRational f = (IRational)  ast.getAt(start);
                if(f.getNumerator().isNegative()) {
                    builder.append(ComputeKey.Minus);
                }

                if(!"1".equals(f.getNumerator().eabs().toString())) {
                    fengZiExpr.append(f.getNumerator().eabs());
                }

                if(!"1".equals(f.getDenominator().toString())) {
                    fengMuExpr.append(f.getDenominator());
                }
                start ++;
            }

            // Negative powers go to the denominator with the exponent negated, so y^-1 gives y and
            // y^-2 gives y²; all other factors go to the numerator.
            for(;start<size;++start) {
                final IExpr item = ast.getAt(start);
                if(item.isPower() && item.getAt(2).isNegative()){
                    final String zhiShuStr = item.getAt(2).toString();
                    if("-1".equals(zhiShuStr) || "-1.0".equals(zhiShuStr)) {
                        fengMuExpr.append(item.getAt(1));
                    } else {
                        fengMuExpr.append(F.Power(item.getAt(1), item.getAt(2).negative()));
                    }
                } else {
                    fengZiExpr.append(item);
                }
            }

            // An empty Times holds only its head (size 1), so a numerator with no factors shows as
            // "1". With one factor (size 2) the factor is converted on its own and is not wrapped
            // in a product.
            if(fengZiExpr.size() == 1) {
                fengziBuilder.append(ComputeKey._1);
            } else if(fengZiExpr.size() == 2) {
                convert(fengZiExpr.getAt(1), fengziBuilder, false);
            } else {
                convert(fengZiExpr, fengziBuilder, false);
            }

            // The denominator has at least one factor here. In the example above it is Times(3,
            // y²), which the Times branch shows as "3y²" because y is not a number and so no
            // Multiply key is added.
            if(fengMuExpr.size() == 2) {
                convert(fengMuExpr.getAt(1),fengmuBuilder,false);
            } else {
                convert(fengMuExpr,fengmuBuilder,false);
            }


            fBuilder.setDownMode(fengmuBuilder.build());
            fBuilder.setUpMode(fengziBuilder.build());
            builder.append(fBuilder.build());
            resolved = true;
        } else {
            resolved = false;
        }
        return resolved;
    }

    /**
     * Decides whether a '+' is needed before a sum term. Numbers are tested by complexSign,
     * products by their first factor (the leading coefficient, such as -2 in -2x), and anything
     * else by signum. A term whose sign cannot be told, such as a bare symbol, counts as positive.
     */
    private static boolean isPositive(final IExpr expr) {
        boolean positive = true;
        if (expr.isNumber()) {
            if (((INumber) expr).complexSign() < 0) {
                positive = false;
            }
        }  else if(expr.isTimes()){
            positive = isPositive(expr.getAt(1));
        } else if (expr.signum() < 0) {
            positive = false;
        }
        return positive;
    }

    /**
     * Spells a numeric string as keys, one per character. Only digits, '.' and '-' are accepted;
     * an exponent letter or any other character throws UnknownExprException, which is why callers
     * remove scientific notation first.
     */
    private static LinkedList<ComputeKey> digitString2Keys(final String s) throws NaNException, UnknownExprException {
        // The literal text "NaN" is reported as its own exception so callers can tell an undefined
        // result apart from an unknown expression.
        if("NaN".equals(s)) {
            throw new NaNException();
        }

        // The shared KEYS_LIST is returned, not a new list; what it holds stays valid only until
        // the next call empties it.
        final LinkedList<ComputeKey> list = KEYS_LIST;
        list.clear();
        for(char c:s.toCharArray()) {
            ComputeKey k;
            switch (c) {
                case '0': k = ComputeKey._0; break;
                case '1': k = ComputeKey._1; break;
                case '2': k = ComputeKey._2; break;
                case '3': k = ComputeKey._3; break;
                case '4': k = ComputeKey._4; break;
                case '5': k = ComputeKey._5; break;
                case '6': k = ComputeKey._6; break;
                case '7': k = ComputeKey._7; break;
                case '8': k = ComputeKey._8; break;
                case '9': k = ComputeKey._9; break;
                case '.': k = ComputeKey.Dot; break;
                case '-': k = ComputeKey.Minus; break;
                default: throw new UnknownExprException("there is unknown key:"+c+" in digitString2Keys.");
            }
            list.add(k);
        }
        return list;
    }

    /**
     * Raised when a numeric value's text is "NaN"; it carries no message.
     */
    public static class NaNException extends Exception{

    }

    /**
     * Raised for an expression shape or a character that has no display form here; the message
     * describes what was not recognised.
     */
    public static class UnknownExprException extends Exception {
        public UnknownExprException(String msg) {
            super(msg);
        }
    }
}
