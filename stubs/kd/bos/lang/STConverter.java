// Stand-in for the host platform's Chinese converter: simplified to traditional for the characters of tax task names (a small map).
package kd.bos.lang;

public class STConverter {

    private static final String SIMPLIFIED =
            "个税务报间称资劳综计数据缴单类营经预发员时费险会专项业总补奖额应纳实际汇万与为这对进导签离职养医疗积岗组织机构认证码号国区华广东场书记录测试无关当达长开户银种标准则规财产转让赁红权许门";
    private static final String TRADITIONAL =
            "個稅務報間稱資勞綜計數據繳單類營經預發員時費險會專項業總補獎額應納實際匯萬與為這對進導簽離職養醫療積崗組織機構認證碼號國區華廣東場書記錄測試無關當達長開戶銀種標準則規財產轉讓賃紅權許門";

    /** The text with every mapped simplified character replaced by its traditional form; null stays null. */
    public static String sc2tc(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = SIMPLIFIED.indexOf(c);
            result.append(i < 0 ? c : TRADITIONAL.charAt(i));
        }
        return result.toString();
    }
}
