/*
 * Builds a list of country regions whose display names come from the app's string resources, sorts
 * it by those names with a locale-aware collator, and hands it to a callback. It builds the list
 * only once per process. The single static field acts as a cache: the first call to loadCountries
 * fills and sorts it, and every later call goes straight to the callback with the same list
 * object. Display names and their order therefore follow the locale in effect on that first call.
 * The callback runs synchronously on the calling thread before loadCountries returns, so callers
 * get the result at once despite the callback-style signature.
 */
package org.quavedex.touch2race.repository;

import android.content.Context;

import app.racetime.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quavedex.touch2race.CustomApplication;
import org.quavedex.touch2race.model.GeoRegion;
import org.quavedex.touch2race.model.GeoRegion.GeoType;

/**
 * Holds no instance state. Callers use the static loadCountries method, and everything it produces
 * lives in the static countries field. That field is shared by every caller in the process and is
 * never reset by the code here.
 */
public class CountryList {

  /**
   * Cached, sorted list of country entries; null until the first loadCountries call builds it.
   * From then on one and the same list object serves every call, so its contents at any moment are
   * whatever the build left plus any change a caller has made to it.
   */
  private static List<GeoRegion> countries;

  /**
   * Delivers the country list through callback.onResult, building it only if the cache is still
   * null. The flow is: read the application context, fill the cache with one GeoRegion per
   * country, sort it by getGeoName using a collator for the current configuration locale, then
   * invoke the callback. A null callback is allowed and simply warms the cache. A caller can use
   * that to pay for the resource lookups and the sort ahead of the moment the list is needed.
   */
  public static void loadCountries(final ResultCallback<List<GeoRegion>> callback) {

    // The context is read on every call but used only inside the build block below, for the string
    // lookups and for the configuration locale that picks the collator. On calls served from the
    // cache it goes unused.
    Context context = CustomApplication.getAppContext();

    // Lazy-initialization guard. Once the list exists it is never rebuilt, so if the device
    // language changes later in the same process, both the display strings and their sort order
    // stay those of the first call. Getting fresh names would require countries to be set back to
    // null, which nothing here does.
    if (countries == null) {

      // The capacity argument only presizes the backing array. ArrayList grows as needed, so the
      // number does not cap how many entries the lines below may add.
      countries = new ArrayList<GeoRegion>(245);

      // Each entry passes the same three-letter code as its first and fourth arguments, a
      // two-letter code as its second, the string resource named country_ followed by the
      // three-letter code as its third, and GeoType.COUNTRY as its last. R.string fields are
      // generated from the string resources, so a new entry needs a matching country_XXX string or
      // the code will not compile.
      countries.add(new GeoRegion("ABW", "AW", context.getString(R.string.country_ABW), "ABW", GeoType.COUNTRY));
      // Entries are written in order of their three-letter code, but that order does not reach
      // callers, because the sort at the end reorders by display name. New entries can therefore
      // go anywhere, though keeping code order makes duplicates easy to spot. Nothing here removes
      // duplicates, so a repeated line would appear twice in the delivered list.
      countries.add(new GeoRegion("AFG", "AF", context.getString(R.string.country_AFG), "AFG", GeoType.COUNTRY));
      countries.add(new GeoRegion("AGO", "AO", context.getString(R.string.country_AGO), "AGO", GeoType.COUNTRY));
      countries.add(new GeoRegion("AIA", "AI", context.getString(R.string.country_AIA), "AIA", GeoType.COUNTRY));
      // ALA pairs with AX, so the second code of an entry is not always the first two letters of
      // its first code. Both codes are written out in full on each line and must be checked
      // separately when an entry is added or edited.
      countries.add(new GeoRegion("ALA", "AX", context.getString(R.string.country_ALA), "ALA", GeoType.COUNTRY));
      countries.add(new GeoRegion("ALB", "AL", context.getString(R.string.country_ALB), "ALB", GeoType.COUNTRY));
      countries.add(new GeoRegion("AND", "AD", context.getString(R.string.country_AND), "AND", GeoType.COUNTRY));
      countries.add(new GeoRegion("ANT", "AN", context.getString(R.string.country_ANT), "ANT", GeoType.COUNTRY));
      countries.add(new GeoRegion("ARE", "AE", context.getString(R.string.country_ARE), "ARE", GeoType.COUNTRY));
      countries.add(new GeoRegion("ARG", "AR", context.getString(R.string.country_ARG), "ARG", GeoType.COUNTRY));
      countries.add(new GeoRegion("ARM", "AM", context.getString(R.string.country_ARM), "ARM", GeoType.COUNTRY));
      countries.add(new GeoRegion("ASM", "AS", context.getString(R.string.country_ASM), "ASM", GeoType.COUNTRY));
      // ATA pairs with AQ, another case where the last letter differs from the three-letter code's
      // second letter.
      countries.add(new GeoRegion("ATA", "AQ", context.getString(R.string.country_ATA), "ATA", GeoType.COUNTRY));
      countries.add(new GeoRegion("ATG", "AG", context.getString(R.string.country_ATG), "ATG", GeoType.COUNTRY));
      countries.add(new GeoRegion("AUS", "AU", context.getString(R.string.country_AUS), "AUS", GeoType.COUNTRY));
      countries.add(new GeoRegion("AUT", "AT", context.getString(R.string.country_AUT), "AUT", GeoType.COUNTRY));
      countries.add(new GeoRegion("AZE", "AZ", context.getString(R.string.country_AZE), "AZE", GeoType.COUNTRY));
      countries.add(new GeoRegion("BDI", "BI", context.getString(R.string.country_BDI), "BDI", GeoType.COUNTRY));
      countries.add(new GeoRegion("BEL", "BE", context.getString(R.string.country_BEL), "BEL", GeoType.COUNTRY));
      // BEN pairs with BJ rather than BE, and BE is already used by BEL on the line above. Copying
      // the first two letters of the three-letter code would give two entries the same second
      // code.
      countries.add(new GeoRegion("BEN", "BJ", context.getString(R.string.country_BEN), "BEN", GeoType.COUNTRY));
      countries.add(new GeoRegion("BES", "BQ", context.getString(R.string.country_BES), "BES", GeoType.COUNTRY));
      countries.add(new GeoRegion("BFA", "BF", context.getString(R.string.country_BFA), "BFA", GeoType.COUNTRY));
      countries.add(new GeoRegion("BGD", "BD", context.getString(R.string.country_BGD), "BGD", GeoType.COUNTRY));
      countries.add(new GeoRegion("BGR", "BG", context.getString(R.string.country_BGR), "BGR", GeoType.COUNTRY));
      countries.add(new GeoRegion("BHR", "BH", context.getString(R.string.country_BHR), "BHR", GeoType.COUNTRY));
      countries.add(new GeoRegion("BHS", "BS", context.getString(R.string.country_BHS), "BHS", GeoType.COUNTRY));
      countries.add(new GeoRegion("BIH", "BA", context.getString(R.string.country_BIH), "BIH", GeoType.COUNTRY));
      countries.add(new GeoRegion("BLM", "BL", context.getString(R.string.country_BLM), "BLM", GeoType.COUNTRY));
      // BLR pairs with BY, not BL, and BL is the second code of BLM on the line just above.
      countries.add(new GeoRegion("BLR", "BY", context.getString(R.string.country_BLR), "BLR", GeoType.COUNTRY));
      countries.add(new GeoRegion("BLZ", "BZ", context.getString(R.string.country_BLZ), "BLZ", GeoType.COUNTRY));
      countries.add(new GeoRegion("BMU", "BM", context.getString(R.string.country_BMU), "BMU", GeoType.COUNTRY));
      countries.add(new GeoRegion("BOL", "BO", context.getString(R.string.country_BOL), "BOL", GeoType.COUNTRY));
      countries.add(new GeoRegion("BRA", "BR", context.getString(R.string.country_BRA), "BRA", GeoType.COUNTRY));
      countries.add(new GeoRegion("BRB", "BB", context.getString(R.string.country_BRB), "BRB", GeoType.COUNTRY));
      countries.add(new GeoRegion("BRN", "BN", context.getString(R.string.country_BRN), "BRN", GeoType.COUNTRY));
      countries.add(new GeoRegion("BTN", "BT", context.getString(R.string.country_BTN), "BTN", GeoType.COUNTRY));
      countries.add(new GeoRegion("BVT", "BV", context.getString(R.string.country_BVT), "BVT", GeoType.COUNTRY));
      countries.add(new GeoRegion("BWA", "BW", context.getString(R.string.country_BWA), "BWA", GeoType.COUNTRY));
      countries.add(new GeoRegion("CAF", "CF", context.getString(R.string.country_CAF), "CAF", GeoType.COUNTRY));
      countries.add(new GeoRegion("CAN", "CA", context.getString(R.string.country_CAN), "CAN", GeoType.COUNTRY));
      countries.add(new GeoRegion("CCK", "CC", context.getString(R.string.country_CCK), "CCK", GeoType.COUNTRY));
      countries.add(new GeoRegion("CHE", "CH", context.getString(R.string.country_CHE), "CHE", GeoType.COUNTRY));
      countries.add(new GeoRegion("CHL", "CL", context.getString(R.string.country_CHL), "CHL", GeoType.COUNTRY));
      countries.add(new GeoRegion("CHN", "CN", context.getString(R.string.country_CHN), "CHN", GeoType.COUNTRY));
      countries.add(new GeoRegion("CIV", "CI", context.getString(R.string.country_CIV), "CIV", GeoType.COUNTRY));
      countries.add(new GeoRegion("CMR", "CM", context.getString(R.string.country_CMR), "CMR", GeoType.COUNTRY));
      countries.add(new GeoRegion("COD", "CD", context.getString(R.string.country_COD), "COD", GeoType.COUNTRY));
      countries.add(new GeoRegion("COG", "CG", context.getString(R.string.country_COG), "COG", GeoType.COUNTRY));
      countries.add(new GeoRegion("COK", "CK", context.getString(R.string.country_COK), "COK", GeoType.COUNTRY));
      countries.add(new GeoRegion("COL", "CO", context.getString(R.string.country_COL), "COL", GeoType.COUNTRY));
      // COM pairs with KM, while CO is the second code of COL on the previous line. Here the two
      // codes of one entry differ in their first letter as well.
      countries.add(new GeoRegion("COM", "KM", context.getString(R.string.country_COM), "COM", GeoType.COUNTRY));
      countries.add(new GeoRegion("CPV", "CV", context.getString(R.string.country_CPV), "CPV", GeoType.COUNTRY));
      countries.add(new GeoRegion("CRI", "CR", context.getString(R.string.country_CRI), "CRI", GeoType.COUNTRY));
      countries.add(new GeoRegion("CUB", "CU", context.getString(R.string.country_CUB), "CUB", GeoType.COUNTRY));
      countries.add(new GeoRegion("CUW", "CW", context.getString(R.string.country_CUW), "CUW", GeoType.COUNTRY));
      countries.add(new GeoRegion("CXR", "CX", context.getString(R.string.country_CXR), "CXR", GeoType.COUNTRY));
      // CYM pairs with KY, again differing in the first letter, so no rule based on the first
      // letter can map one code to the other.
      countries.add(new GeoRegion("CYM", "KY", context.getString(R.string.country_CYM), "CYM", GeoType.COUNTRY));
      countries.add(new GeoRegion("CYP", "CY", context.getString(R.string.country_CYP), "CYP", GeoType.COUNTRY));
      countries.add(new GeoRegion("CZE", "CZ", context.getString(R.string.country_CZE), "CZE", GeoType.COUNTRY));
      countries.add(new GeoRegion("DEU", "DE", context.getString(R.string.country_DEU), "DEU", GeoType.COUNTRY));
      countries.add(new GeoRegion("DJI", "DJ", context.getString(R.string.country_DJI), "DJI", GeoType.COUNTRY));
      countries.add(new GeoRegion("DMA", "DM", context.getString(R.string.country_DMA), "DMA", GeoType.COUNTRY));
      countries.add(new GeoRegion("DNK", "DK", context.getString(R.string.country_DNK), "DNK", GeoType.COUNTRY));
      countries.add(new GeoRegion("DOM", "DO", context.getString(R.string.country_DOM), "DOM", GeoType.COUNTRY));
      countries.add(new GeoRegion("DZA", "DZ", context.getString(R.string.country_DZA), "DZA", GeoType.COUNTRY));
      countries.add(new GeoRegion("ECU", "EC", context.getString(R.string.country_ECU), "ECU", GeoType.COUNTRY));
      countries.add(new GeoRegion("EGY", "EG", context.getString(R.string.country_EGY), "EGY", GeoType.COUNTRY));
      countries.add(new GeoRegion("ERI", "ER", context.getString(R.string.country_ERI), "ERI", GeoType.COUNTRY));
      countries.add(new GeoRegion("ESH", "EH", context.getString(R.string.country_ESH), "ESH", GeoType.COUNTRY));
      countries.add(new GeoRegion("ESP", "ES", context.getString(R.string.country_ESP), "ESP", GeoType.COUNTRY));
      countries.add(new GeoRegion("EST", "EE", context.getString(R.string.country_EST), "EST", GeoType.COUNTRY));
      countries.add(new GeoRegion("ETH", "ET", context.getString(R.string.country_ETH), "ETH", GeoType.COUNTRY));
      countries.add(new GeoRegion("FIN", "FI", context.getString(R.string.country_FIN), "FIN", GeoType.COUNTRY));
      countries.add(new GeoRegion("FJI", "FJ", context.getString(R.string.country_FJI), "FJI", GeoType.COUNTRY));
      countries.add(new GeoRegion("FLK", "FK", context.getString(R.string.country_FLK), "FLK", GeoType.COUNTRY));
      countries.add(new GeoRegion("FRA", "FR", context.getString(R.string.country_FRA), "FRA", GeoType.COUNTRY));
      countries.add(new GeoRegion("FRO", "FO", context.getString(R.string.country_FRO), "FRO", GeoType.COUNTRY));
      countries.add(new GeoRegion("FSM", "FM", context.getString(R.string.country_FSM), "FSM", GeoType.COUNTRY));
      countries.add(new GeoRegion("GAB", "GA", context.getString(R.string.country_GAB), "GAB", GeoType.COUNTRY));
      countries.add(new GeoRegion("GBR", "GB", context.getString(R.string.country_GBR), "GBR", GeoType.COUNTRY));
      countries.add(new GeoRegion("GEO", "GE", context.getString(R.string.country_GEO), "GEO", GeoType.COUNTRY));
      countries.add(new GeoRegion("GGY", "GG", context.getString(R.string.country_GGY), "GGY", GeoType.COUNTRY));
      countries.add(new GeoRegion("GHA", "GH", context.getString(R.string.country_GHA), "GHA", GeoType.COUNTRY));
      countries.add(new GeoRegion("GIB", "GI", context.getString(R.string.country_GIB), "GIB", GeoType.COUNTRY));
      countries.add(new GeoRegion("GIN", "GN", context.getString(R.string.country_GIN), "GIN", GeoType.COUNTRY));
      countries.add(new GeoRegion("GLP", "GP", context.getString(R.string.country_GLP), "GLP", GeoType.COUNTRY));
      countries.add(new GeoRegion("GMB", "GM", context.getString(R.string.country_GMB), "GMB", GeoType.COUNTRY));
      countries.add(new GeoRegion("GNB", "GW", context.getString(R.string.country_GNB), "GNB", GeoType.COUNTRY));
      countries.add(new GeoRegion("GNQ", "GQ", context.getString(R.string.country_GNQ), "GNQ", GeoType.COUNTRY));
      countries.add(new GeoRegion("GRC", "GR", context.getString(R.string.country_GRC), "GRC", GeoType.COUNTRY));
      countries.add(new GeoRegion("GRD", "GD", context.getString(R.string.country_GRD), "GRD", GeoType.COUNTRY));
      countries.add(new GeoRegion("GRL", "GL", context.getString(R.string.country_GRL), "GRL", GeoType.COUNTRY));
      countries.add(new GeoRegion("GTM", "GT", context.getString(R.string.country_GTM), "GTM", GeoType.COUNTRY));
      countries.add(new GeoRegion("GUF", "GF", context.getString(R.string.country_GUF), "GUF", GeoType.COUNTRY));
      countries.add(new GeoRegion("GUM", "GU", context.getString(R.string.country_GUM), "GUM", GeoType.COUNTRY));
      countries.add(new GeoRegion("GUY", "GY", context.getString(R.string.country_GUY), "GUY", GeoType.COUNTRY));
      countries.add(new GeoRegion("HKG", "HK", context.getString(R.string.country_HKG), "HKG", GeoType.COUNTRY));
      countries.add(new GeoRegion("HMD", "HM", context.getString(R.string.country_HMD), "HMD", GeoType.COUNTRY));
      countries.add(new GeoRegion("HND", "HN", context.getString(R.string.country_HND), "HND", GeoType.COUNTRY));
      countries.add(new GeoRegion("HRV", "HR", context.getString(R.string.country_HRV), "HRV", GeoType.COUNTRY));
      countries.add(new GeoRegion("HTI", "HT", context.getString(R.string.country_HTI), "HTI", GeoType.COUNTRY));
      countries.add(new GeoRegion("HUN", "HU", context.getString(R.string.country_HUN), "HUN", GeoType.COUNTRY));
      countries.add(new GeoRegion("IDN", "ID", context.getString(R.string.country_IDN), "IDN", GeoType.COUNTRY));
      countries.add(new GeoRegion("IMN", "IM", context.getString(R.string.country_IMN), "IMN", GeoType.COUNTRY));
      countries.add(new GeoRegion("IND", "IN", context.getString(R.string.country_IND), "IND", GeoType.COUNTRY));
      // IRL pairs with IE, while IR belongs to IRN on the next line. Entries that sort next to
      // each other by three-letter code can compete for the same truncated two-letter form.
      countries.add(new GeoRegion("IRL", "IE", context.getString(R.string.country_IRL), "IRL", GeoType.COUNTRY));
      countries.add(new GeoRegion("IRN", "IR", context.getString(R.string.country_IRN), "IRN", GeoType.COUNTRY));
      countries.add(new GeoRegion("IRQ", "IQ", context.getString(R.string.country_IRQ), "IRQ", GeoType.COUNTRY));
      countries.add(new GeoRegion("ISL", "IS", context.getString(R.string.country_ISL), "ISL", GeoType.COUNTRY));
      countries.add(new GeoRegion("ISR", "IL", context.getString(R.string.country_ISR), "ISR", GeoType.COUNTRY));
      countries.add(new GeoRegion("ITA", "IT", context.getString(R.string.country_ITA), "ITA", GeoType.COUNTRY));
      countries.add(new GeoRegion("JAM", "JM", context.getString(R.string.country_JAM), "JAM", GeoType.COUNTRY));
      countries.add(new GeoRegion("JEY", "JE", context.getString(R.string.country_JEY), "JEY", GeoType.COUNTRY));
      countries.add(new GeoRegion("JOR", "JO", context.getString(R.string.country_JOR), "JOR", GeoType.COUNTRY));
      countries.add(new GeoRegion("JPN", "JP", context.getString(R.string.country_JPN), "JPN", GeoType.COUNTRY));
      countries.add(new GeoRegion("KAZ", "KZ", context.getString(R.string.country_KAZ), "KAZ", GeoType.COUNTRY));
      countries.add(new GeoRegion("KEN", "KE", context.getString(R.string.country_KEN), "KEN", GeoType.COUNTRY));
      countries.add(new GeoRegion("KGZ", "KG", context.getString(R.string.country_KGZ), "KGZ", GeoType.COUNTRY));
      countries.add(new GeoRegion("KHM", "KH", context.getString(R.string.country_KHM), "KHM", GeoType.COUNTRY));
      countries.add(new GeoRegion("KIR", "KI", context.getString(R.string.country_KIR), "KIR", GeoType.COUNTRY));
      countries.add(new GeoRegion("KNA", "KN", context.getString(R.string.country_KNA), "KNA", GeoType.COUNTRY));
      countries.add(new GeoRegion("KOR", "KR", context.getString(R.string.country_KOR), "KOR", GeoType.COUNTRY));
      countries.add(new GeoRegion("KWT", "KW", context.getString(R.string.country_KWT), "KWT", GeoType.COUNTRY));
      countries.add(new GeoRegion("LAO", "LA", context.getString(R.string.country_LAO), "LAO", GeoType.COUNTRY));
      countries.add(new GeoRegion("LBN", "LB", context.getString(R.string.country_LBN), "LBN", GeoType.COUNTRY));
      countries.add(new GeoRegion("LBR", "LR", context.getString(R.string.country_LBR), "LBR", GeoType.COUNTRY));
      countries.add(new GeoRegion("LBY", "LY", context.getString(R.string.country_LBY), "LBY", GeoType.COUNTRY));
      countries.add(new GeoRegion("LCA", "LC", context.getString(R.string.country_LCA), "LCA", GeoType.COUNTRY));
      countries.add(new GeoRegion("LIE", "LI", context.getString(R.string.country_LIE), "LIE", GeoType.COUNTRY));
      countries.add(new GeoRegion("LKA", "LK", context.getString(R.string.country_LKA), "LKA", GeoType.COUNTRY));
      countries.add(new GeoRegion("LSO", "LS", context.getString(R.string.country_LSO), "LSO", GeoType.COUNTRY));
      countries.add(new GeoRegion("LTU", "LT", context.getString(R.string.country_LTU), "LTU", GeoType.COUNTRY));
      countries.add(new GeoRegion("LUX", "LU", context.getString(R.string.country_LUX), "LUX", GeoType.COUNTRY));
      countries.add(new GeoRegion("LVA", "LV", context.getString(R.string.country_LVA), "LVA", GeoType.COUNTRY));
      // MAC pairs with MO, and MA is the second code of MAR two lines below.
      countries.add(new GeoRegion("MAC", "MO", context.getString(R.string.country_MAC), "MAC", GeoType.COUNTRY));
      countries.add(new GeoRegion("MAF", "MF", context.getString(R.string.country_MAF), "MAF", GeoType.COUNTRY));
      countries.add(new GeoRegion("MAR", "MA", context.getString(R.string.country_MAR), "MAR", GeoType.COUNTRY));
      countries.add(new GeoRegion("MCO", "MC", context.getString(R.string.country_MCO), "MCO", GeoType.COUNTRY));
      countries.add(new GeoRegion("MDA", "MD", context.getString(R.string.country_MDA), "MDA", GeoType.COUNTRY));
      countries.add(new GeoRegion("MDG", "MG", context.getString(R.string.country_MDG), "MDG", GeoType.COUNTRY));
      countries.add(new GeoRegion("MDV", "MV", context.getString(R.string.country_MDV), "MDV", GeoType.COUNTRY));
      countries.add(new GeoRegion("MEX", "MX", context.getString(R.string.country_MEX), "MEX", GeoType.COUNTRY));
      countries.add(new GeoRegion("MHL", "MH", context.getString(R.string.country_MHL), "MHL", GeoType.COUNTRY));
      countries.add(new GeoRegion("MKD", "MK", context.getString(R.string.country_MKD), "MKD", GeoType.COUNTRY));
      countries.add(new GeoRegion("MLI", "ML", context.getString(R.string.country_MLI), "MLI", GeoType.COUNTRY));
      countries.add(new GeoRegion("MLT", "MT", context.getString(R.string.country_MLT), "MLT", GeoType.COUNTRY));
      countries.add(new GeoRegion("MMR", "MM", context.getString(R.string.country_MMR), "MMR", GeoType.COUNTRY));
      countries.add(new GeoRegion("MNE", "ME", context.getString(R.string.country_MNE), "MNE", GeoType.COUNTRY));
      countries.add(new GeoRegion("MNG", "MN", context.getString(R.string.country_MNG), "MNG", GeoType.COUNTRY));
      countries.add(new GeoRegion("MNP", "MP", context.getString(R.string.country_MNP), "MNP", GeoType.COUNTRY));
      countries.add(new GeoRegion("MOZ", "MZ", context.getString(R.string.country_MOZ), "MOZ", GeoType.COUNTRY));
      countries.add(new GeoRegion("MRT", "MR", context.getString(R.string.country_MRT), "MRT", GeoType.COUNTRY));
      countries.add(new GeoRegion("MSR", "MS", context.getString(R.string.country_MSR), "MSR", GeoType.COUNTRY));
      countries.add(new GeoRegion("MTQ", "MQ", context.getString(R.string.country_MTQ), "MTQ", GeoType.COUNTRY));
      countries.add(new GeoRegion("MUS", "MU", context.getString(R.string.country_MUS), "MUS", GeoType.COUNTRY));
      countries.add(new GeoRegion("MWI", "MW", context.getString(R.string.country_MWI), "MWI", GeoType.COUNTRY));
      countries.add(new GeoRegion("MYS", "MY", context.getString(R.string.country_MYS), "MYS", GeoType.COUNTRY));
      // MYT pairs with YT; the two codes share letters but not the first one.
      countries.add(new GeoRegion("MYT", "YT", context.getString(R.string.country_MYT), "MYT", GeoType.COUNTRY));
      countries.add(new GeoRegion("NAM", "NA", context.getString(R.string.country_NAM), "NAM", GeoType.COUNTRY));
      countries.add(new GeoRegion("NCL", "NC", context.getString(R.string.country_NCL), "NCL", GeoType.COUNTRY));
      countries.add(new GeoRegion("NER", "NE", context.getString(R.string.country_NER), "NER", GeoType.COUNTRY));
      countries.add(new GeoRegion("NFK", "NF", context.getString(R.string.country_NFK), "NFK", GeoType.COUNTRY));
      countries.add(new GeoRegion("NGA", "NG", context.getString(R.string.country_NGA), "NGA", GeoType.COUNTRY));
      countries.add(new GeoRegion("NIC", "NI", context.getString(R.string.country_NIC), "NIC", GeoType.COUNTRY));
      countries.add(new GeoRegion("NIU", "NU", context.getString(R.string.country_NIU), "NIU", GeoType.COUNTRY));
      countries.add(new GeoRegion("NLD", "NL", context.getString(R.string.country_NLD), "NLD", GeoType.COUNTRY));
      countries.add(new GeoRegion("NOR", "NO", context.getString(R.string.country_NOR), "NOR", GeoType.COUNTRY));
      countries.add(new GeoRegion("NPL", "NP", context.getString(R.string.country_NPL), "NPL", GeoType.COUNTRY));
      countries.add(new GeoRegion("NRU", "NR", context.getString(R.string.country_NRU), "NRU", GeoType.COUNTRY));
      countries.add(new GeoRegion("NZL", "NZ", context.getString(R.string.country_NZL), "NZL", GeoType.COUNTRY));
      countries.add(new GeoRegion("OMN", "OM", context.getString(R.string.country_OMN), "OMN", GeoType.COUNTRY));
      countries.add(new GeoRegion("PAK", "PK", context.getString(R.string.country_PAK), "PAK", GeoType.COUNTRY));
      countries.add(new GeoRegion("PAN", "PA", context.getString(R.string.country_PAN), "PAN", GeoType.COUNTRY));
      countries.add(new GeoRegion("PCN", "PN", context.getString(R.string.country_PCN), "PCN", GeoType.COUNTRY));
      countries.add(new GeoRegion("PER", "PE", context.getString(R.string.country_PER), "PER", GeoType.COUNTRY));
      countries.add(new GeoRegion("PHL", "PH", context.getString(R.string.country_PHL), "PHL", GeoType.COUNTRY));
      countries.add(new GeoRegion("PLW", "PW", context.getString(R.string.country_PLW), "PLW", GeoType.COUNTRY));
      countries.add(new GeoRegion("PNG", "PG", context.getString(R.string.country_PNG), "PNG", GeoType.COUNTRY));
      countries.add(new GeoRegion("POL", "PL", context.getString(R.string.country_POL), "POL", GeoType.COUNTRY));
      countries.add(new GeoRegion("PRI", "PR", context.getString(R.string.country_PRI), "PRI", GeoType.COUNTRY));
      // PRK pairs with KP. Its neighbours PRI and PRT use PR and PT, so the letters of the second
      // code here come from neither position of the first.
      countries.add(new GeoRegion("PRK", "KP", context.getString(R.string.country_PRK), "PRK", GeoType.COUNTRY));
      countries.add(new GeoRegion("PRT", "PT", context.getString(R.string.country_PRT), "PRT", GeoType.COUNTRY));
      countries.add(new GeoRegion("PRY", "PY", context.getString(R.string.country_PRY), "PRY", GeoType.COUNTRY));
      countries.add(new GeoRegion("PYF", "PF", context.getString(R.string.country_PYF), "PYF", GeoType.COUNTRY));
      countries.add(new GeoRegion("QAT", "QA", context.getString(R.string.country_QAT), "QAT", GeoType.COUNTRY));
      countries.add(new GeoRegion("REU", "RE", context.getString(R.string.country_REU), "REU", GeoType.COUNTRY));
      countries.add(new GeoRegion("ROU", "RO", context.getString(R.string.country_ROU), "ROU", GeoType.COUNTRY));
      countries.add(new GeoRegion("RUS", "RU", context.getString(R.string.country_RUS), "RUS", GeoType.COUNTRY));
      countries.add(new GeoRegion("RWA", "RW", context.getString(R.string.country_RWA), "RWA", GeoType.COUNTRY));
      countries.add(new GeoRegion("SAU", "SA", context.getString(R.string.country_SAU), "SAU", GeoType.COUNTRY));
      countries.add(new GeoRegion("SDN", "SD", context.getString(R.string.country_SDN), "SDN", GeoType.COUNTRY));
      countries.add(new GeoRegion("SEN", "SN", context.getString(R.string.country_SEN), "SEN", GeoType.COUNTRY));
      countries.add(new GeoRegion("SGP", "SG", context.getString(R.string.country_SGP), "SGP", GeoType.COUNTRY));
      // SGS pairs with GS, while SG is the second code of SGP on the line above.
      countries.add(new GeoRegion("SGS", "GS", context.getString(R.string.country_SGS), "SGS", GeoType.COUNTRY));
      countries.add(new GeoRegion("SHN", "SH", context.getString(R.string.country_SHN), "SHN", GeoType.COUNTRY));
      countries.add(new GeoRegion("SJM", "SJ", context.getString(R.string.country_SJM), "SJM", GeoType.COUNTRY));
      countries.add(new GeoRegion("SLB", "SB", context.getString(R.string.country_SLB), "SLB", GeoType.COUNTRY));
      countries.add(new GeoRegion("SLE", "SL", context.getString(R.string.country_SLE), "SLE", GeoType.COUNTRY));
      countries.add(new GeoRegion("SLV", "SV", context.getString(R.string.country_SLV), "SLV", GeoType.COUNTRY));
      countries.add(new GeoRegion("SMR", "SM", context.getString(R.string.country_SMR), "SMR", GeoType.COUNTRY));
      countries.add(new GeoRegion("SOM", "SO", context.getString(R.string.country_SOM), "SOM", GeoType.COUNTRY));
      // SPM pairs with PM, dropping the leading S of the three-letter code.
      countries.add(new GeoRegion("SPM", "PM", context.getString(R.string.country_SPM), "SPM", GeoType.COUNTRY));
      // SRB pairs with RS, and SR is the second code of SUR a few lines further down.
      countries.add(new GeoRegion("SRB", "RS", context.getString(R.string.country_SRB), "SRB", GeoType.COUNTRY));
      countries.add(new GeoRegion("SSD", "SS", context.getString(R.string.country_SSD), "SSD", GeoType.COUNTRY));
      countries.add(new GeoRegion("STP", "ST", context.getString(R.string.country_STP), "STP", GeoType.COUNTRY));
      countries.add(new GeoRegion("SUR", "SR", context.getString(R.string.country_SUR), "SUR", GeoType.COUNTRY));
      countries.add(new GeoRegion("SVK", "SK", context.getString(R.string.country_SVK), "SVK", GeoType.COUNTRY));
      countries.add(new GeoRegion("SVN", "SI", context.getString(R.string.country_SVN), "SVN", GeoType.COUNTRY));
      countries.add(new GeoRegion("SWE", "SE", context.getString(R.string.country_SWE), "SWE", GeoType.COUNTRY));
      countries.add(new GeoRegion("SWZ", "SZ", context.getString(R.string.country_SWZ), "SWZ", GeoType.COUNTRY));
      countries.add(new GeoRegion("SXM", "SX", context.getString(R.string.country_SXM), "SXM", GeoType.COUNTRY));
      countries.add(new GeoRegion("SYC", "SC", context.getString(R.string.country_SYC), "SYC", GeoType.COUNTRY));
      countries.add(new GeoRegion("SYR", "SY", context.getString(R.string.country_SYR), "SYR", GeoType.COUNTRY));
      countries.add(new GeoRegion("TCA", "TC", context.getString(R.string.country_TCA), "TCA", GeoType.COUNTRY));
      countries.add(new GeoRegion("TCD", "TD", context.getString(R.string.country_TCD), "TCD", GeoType.COUNTRY));
      countries.add(new GeoRegion("TGO", "TG", context.getString(R.string.country_TGO), "TGO", GeoType.COUNTRY));
      countries.add(new GeoRegion("THA", "TH", context.getString(R.string.country_THA), "THA", GeoType.COUNTRY));
      countries.add(new GeoRegion("TJK", "TJ", context.getString(R.string.country_TJK), "TJK", GeoType.COUNTRY));
      countries.add(new GeoRegion("TKL", "TK", context.getString(R.string.country_TKL), "TKL", GeoType.COUNTRY));
      countries.add(new GeoRegion("TKM", "TM", context.getString(R.string.country_TKM), "TKM", GeoType.COUNTRY));
      countries.add(new GeoRegion("TLS", "TL", context.getString(R.string.country_TLS), "TLS", GeoType.COUNTRY));
      countries.add(new GeoRegion("TON", "TO", context.getString(R.string.country_TON), "TON", GeoType.COUNTRY));
      countries.add(new GeoRegion("TTO", "TT", context.getString(R.string.country_TTO), "TTO", GeoType.COUNTRY));
      countries.add(new GeoRegion("TUN", "TN", context.getString(R.string.country_TUN), "TUN", GeoType.COUNTRY));
      countries.add(new GeoRegion("TUR", "TR", context.getString(R.string.country_TUR), "TUR", GeoType.COUNTRY));
      countries.add(new GeoRegion("TUV", "TV", context.getString(R.string.country_TUV), "TUV", GeoType.COUNTRY));
      countries.add(new GeoRegion("TWN", "TW", context.getString(R.string.country_TWN), "TWN", GeoType.COUNTRY));
      countries.add(new GeoRegion("TZA", "TZ", context.getString(R.string.country_TZA), "TZA", GeoType.COUNTRY));
      countries.add(new GeoRegion("UGA", "UG", context.getString(R.string.country_UGA), "UGA", GeoType.COUNTRY));
      // UKR pairs with UA, so the second letter of the second code is not taken from the
      // three-letter code at all.
      countries.add(new GeoRegion("UKR", "UA", context.getString(R.string.country_UKR), "UKR", GeoType.COUNTRY));
      countries.add(new GeoRegion("URY", "UY", context.getString(R.string.country_URY), "URY", GeoType.COUNTRY));
      countries.add(new GeoRegion("USA", "US", context.getString(R.string.country_USA), "USA", GeoType.COUNTRY));
      countries.add(new GeoRegion("UZB", "UZ", context.getString(R.string.country_UZB), "UZB", GeoType.COUNTRY));
      countries.add(new GeoRegion("VAT", "VA", context.getString(R.string.country_VAT), "VAT", GeoType.COUNTRY));
      countries.add(new GeoRegion("VCT", "VC", context.getString(R.string.country_VCT), "VCT", GeoType.COUNTRY));
      countries.add(new GeoRegion("VEN", "VE", context.getString(R.string.country_VEN), "VEN", GeoType.COUNTRY));
      countries.add(new GeoRegion("VGB", "VG", context.getString(R.string.country_VGB), "VGB", GeoType.COUNTRY));
      countries.add(new GeoRegion("VIR", "VI", context.getString(R.string.country_VIR), "VIR", GeoType.COUNTRY));
      countries.add(new GeoRegion("VNM", "VN", context.getString(R.string.country_VNM), "VNM", GeoType.COUNTRY));
      countries.add(new GeoRegion("VUT", "VU", context.getString(R.string.country_VUT), "VUT", GeoType.COUNTRY));
      countries.add(new GeoRegion("WLF", "WF", context.getString(R.string.country_WLF), "WLF", GeoType.COUNTRY));
      countries.add(new GeoRegion("WSM", "WS", context.getString(R.string.country_WSM), "WSM", GeoType.COUNTRY));
      countries.add(new GeoRegion("YEM", "YE", context.getString(R.string.country_YEM), "YEM", GeoType.COUNTRY));
      countries.add(new GeoRegion("ZAF", "ZA", context.getString(R.string.country_ZAF), "ZAF", GeoType.COUNTRY));
      countries.add(new GeoRegion("ZMB", "ZM", context.getString(R.string.country_ZMB), "ZMB", GeoType.COUNTRY));
      // Last of the 246 entries. At this point the list is still in three-letter-code order; the
      // sort below is what gives callers their order by display name.
      countries.add(new GeoRegion("ZWE", "ZW", context.getString(R.string.country_ZWE), "ZWE", GeoType.COUNTRY));

      // Sort by localized name using the current locale's collation rules
      final Collator instance = Collator.getInstance(context.getResources().getConfiguration().locale);
      // Collections.sort is stable, so entries whose names compare as equal keep their code order
      // relative to each other. The collator compares by the locale's rules instead of raw char
      // values. With String.compareTo, a name starting with Å would land after every name starting
      // with Z, because its char value is higher. The collator places it where the locale's
      // alphabet puts that letter. The collator is created once per build and captured by the
      // lambda.
      Collections.sort(countries, (GeoRegion c, GeoRegion d) -> instance.compare(c.getGeoName(), d.getGeoName()));

    }

    // A null callback is tolerated: the list has still been built and cached, and the method just
    // returns without delivering it.
    if (callback != null) {
      // Receives the cached list object itself rather than a copy, with null as the second
      // argument. Any change the callback makes to the list, such as removing an entry or
      // re-sorting it, is what every later call to loadCountries will deliver.
      callback.onResult(countries, null);
    }

  }

}
