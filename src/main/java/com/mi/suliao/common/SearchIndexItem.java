/*
 * Holds the search data for one entry and matches typed queries against it. generateSearchKeys
 * fills three collections from a name: plain keys, alternate polyphone readings mapped to their
 * character, and per-name lists of (hanzi, pinyin) pairs. isMatch first tries pinyin sequence
 * matching against those lists. It then falls back to substring matching against the keys and
 * readings. The three search-string methods flatten the collections for storage.
 */
package com.mi.suliao.common;

import android.text.TextUtils;
import android.util.Pair;

import com.mi.suliao.pinyin.HanziToPinyin;
import com.mi.suliao.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SearchIndexItem{
    /**
     * 搜索关键字
     */
    public final HashSet<String> searchKeys = new HashSet<String>();
    /**
     * 多音字
     */
    public final HashMap<String,String> polyphoneMap = new HashMap<String,String>();
    /**
     * 每个名字的 (汉字, 拼音) 列表
     */
    public final ArrayList<ArrayList<Pair<String,String>>> pinyinNames = new ArrayList<ArrayList<Pair<String,String>>>();

    public SearchIndexItem(){
    }

    public String getSearchKeySearchString(){
        // Keys are joined with two spaces, and a trailing separator remains; HashSet gives no
        // fixed order.
        StringBuilder sb = new StringBuilder();
        for(String key:searchKeys){
            sb.append(key).append("  ");
        }
        return sb.toString();
    }
    public String getPinyinNameSearchString(){
        // Each hanzi and its pinyin are both written, so a stored string for 张三 reads "张  zhang  三
        // san  ".
        StringBuilder sb = new StringBuilder();
        for(ArrayList<Pair<String,String>> pinyinNameList:pinyinNames){
            for(Pair<String,String> pinyinName:pinyinNameList){
                sb.append(pinyinName.first).append("  ")
                .append(pinyinName.second).append("  ");
            }
        }
        return sb.toString();
    }

    public String getPolyphoneSearchString(){
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> entry:polyphoneMap.entrySet()){
            sb.append(entry.getKey()).append("  ");
            sb.append(entry.getValue()).append("  ");
        }
        return sb.toString();
    }
    @Override
    public String toString() {
        // A trailing comma is trimmed before each closing bracket, so empty collections print as
        // [] and {}.
        StringBuilder sb = new StringBuilder();
        sb.append(" searchKeys:[");
        for(String key: searchKeys){
            sb.append(key).append(",");
        }
        if(sb.toString().endsWith(",")){
            sb.deleteCharAt(sb.length()-1);
        }
        sb.append("]");
        
        sb.append(" polyphoneMap:[");
        for(Map.Entry<String, String> entry:polyphoneMap.entrySet()){
            sb.append("(").append(entry.getKey())
                .append(",").append(entry.getValue()).append(")")
                .append(",");
        }
        if(sb.toString().endsWith(",")){
            sb.deleteCharAt(sb.length()-1);
        }
        sb.append("]");
        
        sb.append(" pinyinNames:[");
        for(ArrayList<Pair<String,String>> pinyinNameList:pinyinNames){
            sb.append("{");
            for(Pair<String,String> pinyinName:pinyinNameList){
                sb.append("(").append(pinyinName.first).append(",").append(pinyinName.second).append("),");
            }
            if(sb.toString().endsWith(",")){
                sb.deleteCharAt(sb.length()-1);
            }
            sb.append("},");
        }
        if(sb.toString().endsWith(",")){
            sb.deleteCharAt(sb.length()-1);
        }
        sb.append("] ");
        return sb.toString();
    }

    private boolean _isMatch(String _keyword,Collection<String> _searchKeys){
        // True when the keyword is a substring of any key; an empty collection gives false.
        boolean m = false;
        for(String key:_searchKeys){
            if(key.contains(_keyword)){
                m = true;
                break;
            }
        }
        return m;
    }
    private boolean _isEqualsMatch(String _keyword,Collection<String> _searchKeys){
        // Uses substring containment, the same test as _isMatch above.
        boolean m = false;
        for(String key:_searchKeys){
            if(key.contains(_keyword)){
                m = true;
                break;
            }
        }
        return m;
    }

    private boolean _isMatch(ArrayList<String> inputSegment, ArrayList<Pair<String,String>> fullPinyin){
        // Fails when the input is empty or has more tokens than the name has syllables.
        int inputSegmentSize = inputSegment.size();
        int fullPinyinSize = fullPinyin.size();
        if(inputSegmentSize > 0  && inputSegmentSize <= fullPinyinSize){
        }else{
            return false;
        }
        boolean m = true;
        int startMatchIndex = -1;

        // Only the first syllable whose pinyin starts with the first input token is tried as the
        // anchor; later possible anchors are never checked.
        for(int i=0;i<fullPinyinSize;i++){
            if(fullPinyin.get(i).second.startsWith(inputSegment.get(0))){
                startMatchIndex = i;
                break;
            }
        }
        if(startMatchIndex == -1){//找不到初始匹配点，直接不匹配
            m = false;
            return m;
        }
        if(inputSegmentSize+startMatchIndex > fullPinyinSize){
            return false;
        }
        // Each following token must be a prefix of the next consecutive syllable. Example: for
        // zhang/san/feng, input [san, f] anchors at index 1 and matches. Input [s, zhang] also
        // anchors at san, then fails on feng, so it gives false.
        for(int i=0;i<inputSegmentSize;i++){
            String inputToken = inputSegment.get(i);
            String fullPinyinToken = fullPinyin.get(i+startMatchIndex).second;
            m &= (fullPinyinToken.startsWith(inputToken));
            if(!m){
                break;
            }
        }

        return m;
    }

    public boolean isMatch(String searchInputString ){
        boolean m = false;
        // Null or empty input never matches.
        if(TextUtils.isEmpty(searchInputString)){
            return m;
        }

        //通过姓名拼音搜索
        ArrayList<ArrayList<String>> inputSegments = PinyinUtils.splitToValidPinyinTokens(searchInputString);
        // Each token list from the splitter is tried against every name; the labelled break stops
        // at the first hit.
        OUT:for(ArrayList<String> inputSegment:inputSegments){
            for(ArrayList<Pair<String,String>> pinyinName:pinyinNames){
                if(_isMatch(inputSegment,pinyinName)){
                    m = true;
                    break OUT;
                }
            }
        }
        if(m){
            return m;
        }

        // Fallback: every whitespace-separated keyword must be a substring of some search key. A
        // keyword that fails that test may still pass by being a substring of a polyphone reading.
        m = true;

        //每个关键词都需匹配搜索关键字或多音字
        String keywords[] = searchInputString.split("\\s+");
        for(String keyword:keywords){
            m &= _isMatch(keyword, searchKeys);
            if(!m){
                if(_isEqualsMatch(keyword, polyphoneMap.keySet())){
                    m = true;
                }else{
                    break;
                }
            }
        }

        return m;
    }

    public static void generateSearchKeyByPhoneNum(String phoneNumber, SearchIndexItem searchIndexItem){
        // The number is stored as is, so a later substring test can match any part of it.
        searchIndexItem.searchKeys.add(phoneNumber);
    }

    /**
     * 根据名字生成搜索关键字、拼音和多音字
     */
    public static void generateSearchKeys(String name, SearchIndexItem searchIndexItem) {
        // Lowercasing first lets Latin parts match lowercase queries; each token's source and
        // target are lowercased again below.
        name = name.toLowerCase();
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
        StringBuilder sbFullPinyin = new StringBuilder();
        StringBuilder sbChineseString = new StringBuilder();
        StringBuilder sbFullLatin = new StringBuilder();
        StringBuilder sbLatinInitials = new StringBuilder();
        StringBuilder sbFullInitials = new StringBuilder();
        StringBuilder sbPinyinInitials = new StringBuilder();
        ArrayList<Pair<String, String>> pinyins = new ArrayList<Pair<String, String>>();

        if (tokens != null && tokens.size() > 0) {
            for (HanziToPinyin.Token aToken : tokens) {
                String source;
                String target;
                String targetFirst;
                source = aToken.source != null ? aToken.source.toLowerCase() : "";
                target = aToken.target != null ? aToken.target.toLowerCase() : "";
                targetFirst = target.length() > 0 ? String.valueOf(target.charAt(0)) : "";
                sbChineseString.append(source);

                // A pinyin token adds its reading to the full pinyin and its first letter to both
                // initials strings. The (hanzi, pinyin) pair is kept only when a reading exists.
                if (HanziToPinyin.Token.PINYIN == aToken.type) {
                    if (!TextUtils.isEmpty(target)) {
                        sbFullPinyin.append(target);
                        pinyins.add(new Pair<String, String>(source, target));
                        sbPinyinInitials.append(targetFirst);
                        sbFullInitials.append(targetFirst);
                    }
                    if (aToken.polyPhones != null) {
                        int polyPhonesCount = aToken.polyPhones.length;
                        if (polyPhonesCount > 1) {
                            // Every reading after the first maps back to the character, so isMatch
                            // can accept those alternate pronunciations.
                            for (int index = 1; index < polyPhonesCount; index++) {
                                searchIndexItem.polyphoneMap.put(aToken.polyPhones[index].toLowerCase(), source);
                            }
                        }
                    }
                } else {
                    // A non-pinyin token is added whole as a key and also goes whole, not just its
                    // first letter, into the Latin and full-initials strings.
                    if (!TextUtils.isEmpty(source)) {
                        searchIndexItem.searchKeys.add(source);
                        sbFullLatin.append(source);
                        sbLatinInitials.append(source);
                        sbFullInitials.append(source);
                    }
                }
            }
        }

        final String chineseString = sbChineseString.toString();
        final String fullPinyin = sbFullPinyin.toString();
        final String fullLatin = sbFullLatin.toString();
        final String latinInitials = sbLatinInitials.toString();
        final String fullInitials = sbFullInitials.toString();
        final String pinyinInitials = sbPinyinInitials.toString();

        // A name contributes to pinyinNames only if at least one syllable had a reading. If the
        // tokens come back as 张/zhang and 三/san, the keys become 张三, zhangsan and zs; the set
        // keeps a single zs.
        if (pinyins.size() > 0) {
            searchIndexItem.pinyinNames.add(pinyins);
        }
        if (!TextUtils.isEmpty(chineseString)) {
            searchIndexItem.searchKeys.add(chineseString);
        }
        if (!TextUtils.isEmpty(fullPinyin)) {
            searchIndexItem.searchKeys.add(fullPinyin);
        }
        if (!TextUtils.isEmpty(fullLatin)) {
            searchIndexItem.searchKeys.add(fullLatin);
        }
        if (!TextUtils.isEmpty(latinInitials)) {
            searchIndexItem.searchKeys.add(latinInitials);
        }
        if (!TextUtils.isEmpty(fullInitials)) {
            searchIndexItem.searchKeys.add(fullInitials);
        }
        if (!TextUtils.isEmpty(pinyinInitials)) {
            searchIndexItem.searchKeys.add(pinyinInitials);
        }
    }
}
