/*
 * Stores a mode tree as a flat list of integer ids that can be turned into a string and read back.
 * A parcel is either write-only (built empty) or read-only (parsed from a string or cut from
 * another parcel), and checkAction throws when the other direction is used. Nested modes are
 * bracketed by MODE_START and MODE_END, and popModeParcel cuts a bracketed span into a new
 * read-only parcel. Readers must therefore pop keys, cursor indexes and nested parcels in the
 * order the writer wrote them.
 */
package telsaren.magic.calculator.display.Mode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import telsaren.magic.calculator.express.ComputeKey;
import telsaren.magic.calculator.express.Utils;

//用来保存一个完整的Mode中用到的符号id和相应的参数
//本类保存的数据可转化成String ,然后读取
public class ModeParcel {
    /**
     * Negative sentinel ids mark where a nested mode begins and ends.
     */
    private static final int MODE_START=-100;
    private static final int MODE_END=-101;

    private List<Integer> mKeyIds;
    private boolean mIsWriting;
    /**
     * Read position, advanced only by the pop methods.
     */
    private int mPos;

    public ModeParcel(){//写数据到ModeParcel中
        mKeyIds=new LinkedList<>();
        mIsWriting=true;
    }

    public ModeParcel(String data){//从String数据中读取
        // Parses the format toString produces, with ids separated by single spaces; an empty
        // string holds no ids. A token that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        String[] strIds= data.isEmpty() ? new String[0] : data.split(" ");
        mKeyIds=new ArrayList<>(strIds.length);
        for(String strId:strIds){
            mKeyIds.add(Integer.valueOf(strId));
        }
        mIsWriting=false;
        mPos=0;
    }
    //生成一个从start到end(不包括end)的ComputeKey子序列的副本
    private ModeParcel(List<Integer> keys,int start,int end){
        // Copies the ids in [start, end), so the new reader has its own list and position.
        mKeyIds=new ArrayList<>(end-start);
        for(int i=start;i<end;++i){
            mKeyIds.add(keys.get(i));
        }
        mIsWriting=false;
        mPos=0;
    }

    public ModeParcel writeKey(ComputeKey key){
        checkAction(true);
        mKeyIds.add(key.Id);
        return this;
    }

    public ModeParcel enterMode(ComputeKey key) {
        checkAction(true);
        // A key that is not a mode key writes nothing, and for ComputeKey.__ only MODE_START is
        // written, without the key's id.
        if(key.IsModeKey) {
            mKeyIds.add(MODE_START);
            if(key!=ComputeKey.__)
                mKeyIds.add(key.Id);
        }
        return this;
    }

    public ModeParcel enterHasCursorNorMode(int cursorIndex) {
        checkAction(true);
        // Writes MODE_START, then the __ id, then the raw cursor index; popCursorIndex reads back
        // the last two.
        mKeyIds.add(MODE_START);
        mKeyIds.add(ComputeKey.__.Id);
        mKeyIds.add(cursorIndex);
        return this;
    }

    public ModeParcel quitMode(){
        checkAction(true);
        mKeyIds.add(MODE_END);
        return this;
    }

    public ComputeKey popComputeKey(){
        ComputeKey computeKey=null;
        checkAction(false);
        // Returns null without moving at the end of the list, at a cursor marker or at the start
        // of a nested mode, so callers must consume those with the matching pop method.
        if(mPos!=mKeyIds.size()&&
                mKeyIds.get(mPos)!=ComputeKey.__.Id&&
                mKeyIds.get(mPos)!=MODE_START){
            computeKey=Utils.fromId(mKeyIds.get(mPos++));
        }
        return computeKey;
    }

    public ComputeKey peekComputeKey(){
        ComputeKey computeKey=null;
        checkAction(false);
        if(mPos!=mKeyIds.size()&&
                mKeyIds.get(mPos)!=ComputeKey.__.Id&&
                mKeyIds.get(mPos)!=MODE_START){
            computeKey=Utils.fromId(mKeyIds.get(mPos));
        }
        return computeKey;
    }

    public int popCursorIndex(){
        checkAction(false);
        int index=-1;
        if(mPos!=mKeyIds.size()&&
                mKeyIds.get(mPos)==ComputeKey.__.Id){
            // Skips the __ id and reads the index stored right after it; returns -1 when no marker
            // is at the position.
            ++mPos;
            index=mKeyIds.get(mPos++);
        }
        return index;
    }

    public ModeParcel popModeParcel(){
        ModeParcel parcel=null;
        checkAction(false);
        if(mPos!=mKeyIds.size()&&
                mKeyIds.get(mPos)==MODE_START){
            // modeCount counts nested starts not yet closed, so the matching end is the first
            // MODE_END seen while it is zero. Example: ids S 5 S 7 E E 9 read at position 0 give a
            // parcel of 5 S 7 E and move the position to 6, on the 9. A start with no matching end
            // runs past the list, where get throws IndexOutOfBoundsException.
            int modeCount=0,start=mPos+1;
            for(int i=start;;++i){
                if(mKeyIds.get(i)==MODE_START){
                    ++modeCount;
                }else if(mKeyIds.get(i)==MODE_END){
                    if(modeCount==0){
                        mPos=i+1;
                        parcel= new ModeParcel(mKeyIds,start,i);
                        break;
                    }else{
                        --modeCount;
                    }
                }
            }
        }
        return parcel;
    }

    @Override
    public String toString() {
        String result;
        int size=mKeyIds.size();
        if(size==0){
            result="";
        }else{
            // Each id is followed by a space and the final space is removed, giving the form that
            // the String constructor splits on.
            StringBuilder builder = new StringBuilder(size*4);
            for(int id:mKeyIds){
                builder.append(id).append(' ');
            }
            result=builder.deleteCharAt(builder.length()-1).toString();
        }
        return result;
    }

    private void checkAction(boolean writing){
        if(mIsWriting!=writing){
            String msg;
            if(mIsWriting){
                msg="When writing data into ModeParcel,it cannot be reading from";
            }else{
                msg="When reading data from ModeParcel,it cannot be writing into";
            }
            throw new RuntimeException(msg);
        }
    }
}
