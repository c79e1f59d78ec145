/*
 * Builds the visual theme for a public cup page. eval takes the cup and language from the injected
 * request and hands them to _eval, which creates a fresh ThemeData with defaults and then sets
 * logo, colours, logo position, extra CSS and back link for that cup. After that, eval records
 * whether the cup or its latest edition is a demo. _eval is a long chain of separate if blocks
 * keyed on the cup's alpha name or numeric id, so when several blocks match one cup, later blocks
 * overwrite earlier fields one by one. The final block runs when the cup links to a WebSite or has
 * one of two alpha names, and it replaces most hand-set values with colours, skin, logo and URL
 * read from that WebSite.
 */
package modules.web.core.jangular;

import common.Util;
import common.log.Logga;
import common.name.Name;

import java.util.List;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.web.api.ApiConsumerImpl;
import modules.web.core.WebRequest;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteImpl;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebImageImpl;
import modules.web.website.impl.WebSiteImpl;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

/**
 * Controller that fills a PageScope. The only instance state is the injected request wr, and each
 * eval call replaces scope.theme with a new ThemeData, so nothing from an earlier evaluation
 * carries into the next.
 */
public class PageController extends AbstractController<PageController.PageScope> {

    @Context
    public WebRequest wr;

    /**
     * Scope handed to eval. theme is replaced by _eval on every call and isDemo is set afterwards,
     * so both are complete only once eval has returned.
     */
    public static class PageScope extends Scope {
        public ThemeData theme;
        public boolean isDemo;
    }

    /**
     * Delegates all theme work to _eval with the request's cup and language, then computes the
     * demo flag. The flag is true when either the cup itself or its latest edition reports demo,
     * so a cup whose newest edition is a demo also counts as a demo.
     */
    @Override
    public void eval(PageScope scope) {
        _eval(scope, wr.getCup(), wr.getLanguage());
        // _eval never writes isDemo, so the order of these two statements does not change either
        // result.
        scope.isDemo = wr.getCup().isDemo() || wr.getCup().getLatestEdition().isDemo();
    }

    /**
     * Plain holder of theme values. Each field starts at the value shown, and _eval overwrites
     * only the fields a matching block names. A cup matched by no block therefore renders with
     * these defaults, including an empty logo URL and an empty back link.
     */
    public static class ThemeData {
        /**
         * Only the linked-website block at the end of _eval changes this, copying the WebSite's
         * skin. That block picks a logo only for the spanne and xmas skins.
         */
        public String skin = "external";    // external || xmas || spanne. Default: external
        /**
         * Blocks in _eval set this to top, above or inside, and one block sets it to the empty
         * string, so the field is not limited to the three values listed.
         */
        public String externalLogoPosition = "above";   // above || inside || top.
        /**
         * Stays null unless one of two id-keyed blocks assigns an image URL. Unlike most other
         * string fields, its default is null rather than a colour or an empty string.
         */
        public String backgroundImageUrl = null;
        /**
         * Default page background. The linked-website block resets it to this same value, which
         * discards any colour an earlier id block set for a cup that also links to a WebSite.
         */
        public String backgroundColor = "#f6f7f8";
        public String topColor = "#0093a8";
        /**
         * Only ever assigned light in _eval, either by three hand-written blocks or by the
         * brightness test on the WebSite top colour. Nothing sets it back to dark, so this default
         * is the only source of that value.
         */
        public String topDarkness = "dark";
        public String titleColor = "#0093a8";
        /**
         * Empty by default. Some blocks set a protocol-relative path starting with //, and one
         * block sets null, so readers of this field must handle empty, relative and null values.
         */
        public String logoUrl = "";
        /**
         * Raw CSS for the page, held as one string. Most blocks replace it with =, but a few
         * append with +=. Those appends build on whatever an earlier matching block, or this empty
         * default, left in the field.
         */
        public String extraCSS = "";
        /**
         * Target of the back link. It stays empty when no block sets it, and the linked-website
         * block overwrites it with the WebSite URL plus the language code.
         */
        public String linkToWebsite = "";
        /**
         * Filled with the translated back-link text at the start of _eval. Blocks may replace it
         * with fixed markup or wrap it, so it can contain HTML entities such as &laquo; or &lt;.
         */
        public String backToWebsiteText = null;
    }


    /**
     * Creates a fresh theme and applies per-cup overrides in source order. There is no else and no
     * early return, so every block is tested for every cup and the last assignment to each field
     * wins. Matching uses equals on the alpha name, startsWith in one place, and the numeric id
     * elsewhere, so one cup can be matched by both a name block and an id block. A new block
     * placed after the final linked-website block would override the WebSite values instead of
     * being overridden by them.
     */
    public void _eval(PageScope scope, Cup cup, Language language) {

        // A new object per call, so values set while evaluating one cup never leak into the next
        // evaluation.
        scope.theme = new ThemeData();

        // Runs before any cup block because several later blocks build on this value: one prefixes
        // an entity to it and another passes it to Util.Ullllll. The language argument decides
        // which translation those blocks start from.
        scope.theme.backToWebsiteText = Name.translate("Web.Public.BackToWebsiteText").get(language);


        // Typical full block: it sets the logo URL, logo position, top and title colour, extra CSS
        // and back link together. Fields a block leaves out keep their defaults or a value from an
        // earlier block.
        if (cup.getAlphaName().equals("lfcup")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/lfcup.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#004587";
            scope.theme.titleColor = "#004587";
            // The + joined fragments have no separator between them, so each fragment must end
            // where CSS allows a break, such as after a semicolon or brace. The tab characters
            // inside are ordinary whitespace to CSS. display:block with width 100% stretches the
            // banner image across the header.
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: 100%;" +
                    "	display:block;" +
                    "}" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://www.tournament01.example/";
        }

        if (cup.getAlphaName().equals("tstrophy")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/tstrophy.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#1981bc";
            scope.theme.titleColor = "#1981bc";
            // Same banner pattern as the block above, but the image is capped at 900px and the
            // header gets a background matching topColor, so a narrower banner sits on a band of
            // the same colour.
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 900px;" +
                    "	width: 100%;" +
                    "	}" +
                    ".skin-external .logo-header {padding:0; background: #1981bc; }" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://www.tournament02.example/";
        }

        if (cup.getAlphaName().equals("nmistraffespark")) {
            scope.theme.logoUrl = "https://tournament03.example/images/logo.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 900px;" +
                    "	width: 100%;" +
                    "	}" +
                    ".skin-external .logo-header {padding:0;  }" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "https://tournament03.example/";
        }

        // A bright yellow top colour with white link text. The brightness test near the end
        // applies only in the linked-website block, so topDarkness stays dark here unless that
        // block runs.
        if (cup.getAlphaName().equals("ramuddencup")) {
            scope.theme.logoUrl = "http://tournament04.example/images/logo.svg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#f7cd00";
            scope.theme.titleColor = "#f7cd00";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 900px;" +
                    "	width: 100%;" +
                    "	}" +
                    ".skin-external .logo-header {background: #f7cd00; padding:0;  }" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://tournament04.example/";
        }

        // One block serves two alpha names, which receive the same logo, colours and CSS. The
        // inner test then replaces the link for the second name only.
        if (cup.getAlphaName().equals("sorcup") || cup.getAlphaName().equals("sorcupmini")) {
            scope.theme.logoUrl = "http://www.tournament05.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#231464";
            scope.theme.titleColor = "#231464";
            // A fixed 75px width plus 15px padding makes a small logo on a white header band, and
            // the left padding on .top keeps the back link off the edge.
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	width: 75px;" +
                    "	padding: 15px; }" +
                    ".skin-external .logo-header {background: white; padding:0;  }" +
                    ".top { padding-left: 10px; }" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://www.tournament05.example/";
            if (cup.getAlphaName().equals("sorcupmini")) {
                scope.theme.linkToWebsite = "http://www.tournament05.example/mini/";
            }
        }

        if (cup.getAlphaName().equals("briskebyturneringen")) {
            scope.theme.logoUrl = "http://tournament06.example/images/logo.svg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#275d38";
            scope.theme.titleColor = "#275d38";
            scope.theme.extraCSS = ".skin-external .logo-header {background: #275d38; padding:0;  }" +
                    ".top { padding-left: 10px; }" +
                    ".top a {color:white}";
            // The link comes from the hostname of the cup's Site rather than a fixed string, so it
            // follows whatever hostname SiteImpl.byCup returns for this cup.
            scope.theme.linkToWebsite = SiteImpl.byCup(cup).getHostname();
        }

        if (cup.getAlphaName().equals("ekholtcup")) {
            scope.theme.logoUrl = "https://www.tournament07.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#cc0202";
            scope.theme.titleColor = "#cc0202";
            // This block's CSS has no image rule, so the logo keeps the base styling. The header
            // background is a slightly different red from topColor.
            scope.theme.extraCSS = ".skin-external .logo-header {background: #d43a3a; padding:0;  }" +
                    ".top { padding-left: 10px; }" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "https://www.tournament07.example/";
        }

        if (cup.getAlphaName().equals("smaalenenecup")) {
            scope.theme.logoUrl = "https://www.tournament08.example/images/logo.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#fff";
            scope.theme.titleColor = "#fff";
            // One of the few blocks that chooses light darkness, matching the white #fff top and
            // title colours set just above.
            scope.theme.topDarkness = "light";
            // Black, larger back-link text replaces the white link used by most blocks, because
            // the top bar here is white. width auto with max-width 100% lets the image keep its
            // own size up to the container width.
            scope.theme.extraCSS = ".skin-external .logo-header img { max-width: 100%; width: auto; " +
                    " }" +
                    ".skin-external .logo-header { background:white; padding: 0px 30px; text-align:left;  }" +
                    ".top {    " +
                    " margin-bottom: 10px;" +
                    " padding-left: 10px; }" +
                    ".top a {color:black; font-family: Helvetica, Arial, sans-serif; font-size: 23px; font-weight: normal;}";
            scope.theme.linkToWebsite = "http://www.tournament08.example/";


        }


        if (cup.getAlphaName().equals("skanecupen")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/skanecupen.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#0092d0";
            scope.theme.titleColor = "#0092d0";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: 100%;" +
                    "	display:block;" +
                    "}" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://www.tournament09.example/";
        }

        if (cup.getAlphaName().equals("sydneyinternationalcup")) {
            // The position is assigned before the logo URL here. Each line writes a different
            // field, so the order of assignments inside a block does not matter.
            scope.theme.externalLogoPosition = "top";
            scope.theme.logoUrl = "https://static.wixstatic.com/media/336568_9e978e8fc58a4bcc9ee030155a12a708~mv2_d_2480_3508_s_4_2.jpg/v1/crop/x_0,y_560,w_2480,h_2405/fill/w_146,h_142,al_c,q_80,usm_0.66_1.00_0.01/336568_9e978e8fc58a4bcc9ee030155a12a708~mv2_d_2480_3508_s_4_2.webp";
            scope.theme.topColor = "#0092d1";
            scope.theme.titleColor = "#0092d1";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	width: auto;" +
                    "}" +
                    ".skin-external .logo-header {padding:0; background: #224298} \n" +
                    ".top {background:#224298;} \n" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = SiteImpl.byCup(cup).getHostname();

        }


        if (cup.getAlphaName().equals("jsslsingaporeprofessionalacademy7s")) {
            scope.theme.externalLogoPosition = "top";
            scope.theme.logoUrl = "http://tournament10.example/images/logo.png";
            scope.theme.topColor = "#f56c4a";
            scope.theme.titleColor = "#f56c4a";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	width: auto;" +
                    "}" +
                    ".skin-external .logo-header {padding:0;} \n" +
                    ".top {background:#224298;} \n" +
                    ".top a {color:white}";
            // Like the block above, the link is the Site hostname for this cup.
            scope.theme.linkToWebsite = SiteImpl.byCup(cup).getHostname();

        }


        // No logo position is set, so it stays at the default above unless an earlier block
        // changed it.
        if (cup.getAlphaName().equals("goalballvm")) {
            scope.theme.logoUrl = "http://tournament11.example/images/logo.png";
            scope.theme.topColor = "#575555";
            scope.theme.titleColor = "#575555";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 700px;" +
                    "	width: 100%;}" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = SiteImpl.byCup(cup).getHostname();
        }

        if (cup.getAlphaName().equals("adidascup")) {
            scope.theme.logoUrl = "http://tournament12.example/images/logo.gif";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: 200px;}" +
                    ".skin-external .logo-header {padding:0; background:black}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://www.tournament12.example/";
        }

        if (cup.getAlphaName().equals("ukinternationalcup")) {
            scope.theme.logoUrl = "http://tournament13.example/images/banner.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#413346";
            scope.theme.titleColor = "#413346";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: auto; " +
                    " display: block; " +
                    " margin: 0 auto;}" +
                    ".skin-external .logo-header {padding:0; background:white}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://tournament13.example/";
        }

        // This block and the next share CSS except for the banner image and the header gradient
        // colours. linear-gradient to right runs the first colour at the left edge and the second
        // at the right.
        if (cup.getAlphaName().equals("theworldschoolsfootballcup")) {
            scope.theme.logoUrl = "http://tournament14.example/images/football-banner.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#1d1954";
            scope.theme.titleColor = "#1d1954";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: auto; " +
                    " display: block; " +
                    " margin: 0 auto;}" +
                    ".skin-external .logo-header {padding:0; background: linear-gradient(to right,#f1cc59,#eea91e);}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "https://tournament14.example/football/";
        }

        if (cup.getAlphaName().equals("theworldschoolsnetballcup")) {
            scope.theme.logoUrl = "http://tournament14.example/images/netball-banner.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#1d1954";
            scope.theme.titleColor = "#1d1954";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: auto; " +
                    " display: block; " +
                    " margin: 0 auto;}" +
                    ".skin-external .logo-header {padding:0; background: linear-gradient(to right,#240c48,#b91f68);}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "https://tournament14.example/football/";
        }


        // No logo position is set, and the title colour differs from the top colour. In the body
        // rule, !important makes the background and background-size win over normal-priority rules
        // for body in other stylesheets. The \r\n pair is whitespace to CSS.
        if (cup.getAlphaName().equals("danacup")) {
            scope.theme.logoUrl = "https://tournament15.example/images/header.png";
            scope.theme.topColor = "rgb(0, 37, 54)";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 980px;}" +
                    ".skin-external .logo-header {padding:0; }" +
                    ".top a {color:white}" +
                    " body {" +
                    "	 background: #FFFFFF url(https://www.tournament15.example/images/bg.jpg) no-repeat center top fixed !important;\r\n" +
                    "    background-size: cover !important;}";
            scope.theme.linkToWebsite = "https://www.tournament15.example/";
        }

        if (cup.getAlphaName().equals("ffvboysgirlsfc")) {
            scope.theme.logoUrl = "https://static.tourneyhost.example/images/reg/kunder/ffvboysgirlsfc.png";
            // Sets above explicitly even though it equals the default, so the result does not
            // depend on what an earlier block may have set.
            scope.theme.externalLogoPosition = "above";
            scope.theme.topColor = "#245dae";
            scope.theme.titleColor = "#245dae";
            // max-width none lets the banner keep its natural width even if it is wider than the
            // header, and auto side margins centre it.
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	    display: block;" +
                    "    margin: 0 auto;" +
                    "   max-width: none;" +

                    " }" +
                    ".skin-external .logo-header {padding:0;}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "https://www.tournament16.example/boysgirls-fc";
        }



        if (cup.getAlphaName().equals("limfjordscup")) {
            scope.theme.logoUrl = "http://www.tournament17.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#9A0C10";
            scope.theme.titleColor = "#9A0C10";
            scope.theme.extraCSS = ".skin-external .logo-header { background: #9A0C10 }" +
                    ".top a {color: white}";
            scope.theme.linkToWebsite = "http://www.tournament17.example/";

        }

        // A negative top margin lifts the transparent .top bar over the lower part of the banner.
        // Relative position and z-index keep the link above the image. nowrap, overflow hidden,
        // ellipsis and max-width 40% cut a long link text to one line with a trailing ellipsis.
        if (cup.getAlphaName().equals("bergenfotballcup")) {
            scope.theme.logoUrl = "https://static.tourneyhost.example/images/reg/kunder/bergenfotballcup.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#feca05";
            scope.theme.titleColor = "#feca05";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: 100%;	display:block;}" +
                    ".skin-external .logo-header {padding:0}" +
                    "body .top { background:transparent; margin-top: -50px; }" +
                    ".top a {	 color: #1e3d6e; " +
                    " z-index: 100; " +
                    "  position: relative; " +
                    " white-space: nowrap;\r\n" +
                    "    overflow: hidden;\r\n" +
                    "    text-overflow: ellipsis;\r\n" +
                    "    max-width: 40%;\r\n" +
                    "    display: inline-block;}";
            scope.theme.linkToWebsite = "https://tournament18.example/";
        }

        if (cup.getAlphaName().equals("mutolacup")) {
            scope.theme.logoUrl = "http://www.tournament19.example/images/logo.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#0a164d";
            scope.theme.titleColor = "#0a164d";
            scope.theme.extraCSS = " .skin-external .logo-header img {" +
                    "	max-width: 100%;" +
                    "	width: 100%;	display:block;}" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {color:white}";
            scope.theme.linkToWebsite = "http://www.tournament19.example/programs/cup";
        }

        // This block and the later block for a different alpha name share colours and link colour
        // but use different logos and links. equals keeps the two apart even though one name
        // starts with the other.
        if (cup.getAlphaName().equals("malmoopenyouthedition")) {
            scope.theme.logoUrl = "http://www.tournament20.example/images/youth-logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#111";
            scope.theme.titleColor = "#111";
            scope.theme.extraCSS = " .skin-external .logo-header {" +
                    "	background: #111;}" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {padding-left: 10px; color:#faec8e}";
            scope.theme.linkToWebsite = "http://www.tournament20.example/youth-edition";
        }


        if (cup.getAlphaName().equals("goteborgopen")) {
            scope.theme.logoUrl = "http://www.tournament21.example/images/logo.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#111";
            scope.theme.titleColor = "#111";
            scope.theme.linkToWebsite = "http://www.tournament22.example/";
            // The link is assigned before extraCSS in this and the next block. Order does not
            // matter because the fields are independent.
            scope.theme.extraCSS = ".skin-external .logo-header { background: white; padding: 6px 0 0 }" +
                    ".skin-external .logo-header img { max-width: 120px; }" +
                    ".skin-external .top a {color: #7db840}";
        }

        if (cup.getAlphaName().equals("stockholmparagames")) {
            scope.theme.logoUrl = "https://www.tournament23.example/images/logo.jpg?w=980";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#111";
            scope.theme.titleColor = "#111";
            scope.theme.linkToWebsite = "http://www.tournament24.example/";
            // A border and background on .top give the top bar its own blue, separate from the
            // #111 topColor set above.
            scope.theme.extraCSS = ".skin-external .logo-header { background: #0066a0; padding: 6px 0 0 }" +
                    ".skin-external .logo-header img { max-width: 120px; }" +
                    ".skin-external .top { background: #0f70a8; border-top: 1px solid #599bc2; }" +
                    ".skin-external .top a {color: white}";
        }


        if (cup.getAlphaName().equals("malmoopen")) {
            scope.theme.logoUrl = "http://www.tournament20.example/images/home.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#111";
            scope.theme.titleColor = "#111";
            // The header background and image rules come before a second .skin-external
            // .logo-header rule. CSS merges the declarations, so the later padding:0 applies in
            // addition to the background.
            scope.theme.extraCSS = " .skin-external .logo-header {" +
                    "	background: #111;}" +
                    ".skin-external .logo-header img {\r\n" +
                    "    max-width: 580px;\r\n" +
                    "    width: 100%;\r\n" +
                    "    margin: 27px 0 20px;\r\n" +
                    "}" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {padding-left: 10px; color:#faec8e}";
            scope.theme.linkToWebsite = "http://www.tournament20.example/";
        }

        // Top and title colours differ here. The plain background declared before the radial
        // gradient acts as a fallback where gradients are unsupported, because the later
        // declaration replaces it only when understood.
        if (cup.getAlphaName().equals("specialolympicsgames")) {
            scope.theme.logoUrl = "http://www.tournament25.example/images/logo.png?w=980";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#DE0C10";
            scope.theme.titleColor = "#111";
            scope.theme.extraCSS = ".skin-external .logo-header {" +
                    "	background: #a30c0f;" +
                    "	background: radial-gradient(circle at left bottom,#e80402 5%,#a30c0f 25%); " +
                    "text-align: left;" +
                    " }" +
                    ".skin-external .logo-header img {\r\n" +
                    "    margin: 27px 0 20px 20px;\r\n" +
                    "  }" +
                    ".skin-external .logo-header {padding:0}" +
                    ".top a {padding-left: 10px; color:#fff}";
            scope.theme.linkToWebsite = "http://www.tournament25.example/games/";
        }

        if (cup.getAlphaName().equals("demobarcelonafootballfestival")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/barcelona.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#CC0000";
            scope.theme.titleColor = "#CC0000";
            // Many later blocks share this CSS template: no header padding, the logo image forced
            // to full container width and centred with !important, and a white back link. Only the
            // colours, logo and link vary between them.
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.tournament26.example";
        }


        if (cup.getAlphaName().equals("gothiaib")) {
            scope.theme.logoUrl = "https://www.tournament27.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#000";
            scope.theme.titleColor = "#000";
            // Replaces the header padding rule of the shared template with a rule colouring h2
            // inside the #cupman_reg element, and the !important flag beats normal-priority
            // heading colours.
            scope.theme.extraCSS = " #cupman_reg h2 { color: #ed1e2a !important; }" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "http://www.tournament27.example/";
        }


        if (cup.getAlphaName().equals("afssheppartoncup")) {
            scope.theme.logoUrl = "http://tournament28.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            // The colours use 50 percent alpha, so the top bar and title show whatever lies behind
            // them blended in.
            scope.theme.topColor = "rgba(50, 58, 69, 0.5)";
            scope.theme.titleColor = "rgba(50, 58, 69, 0.5)";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "http://tournament28.example/";
        }


        if (cup.getAlphaName().equals("drakbatssprinten")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/drakbatssprinten.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            // Same template without the width auto rule, so the logo keeps only the max-width cap
            // of 100 percent.
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "http://tournament29.example/";
        }



        // Matched by numeric id rather than alpha name. It sets titleColor but not topColor, so
        // the top bar keeps the default or an earlier colour. The selector with empty braces adds
        // no style.
        if (cup.getId()==13860742) {
            scope.theme.logoUrl = "http://tournament30.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.titleColor = "#a6ce39";
            scope.theme.extraCSS = " body .logo-image img {}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "http://tournament30.example/";
        }

        // Alpha-name blocks like this one run before the external API block below. If both match
        // the same cup, the values set below win.
        if (cup.getAlphaName().equals("wasafootballcup")) {
            scope.theme.logoUrl = "http://tournament31.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#0078aa";
            scope.theme.titleColor = "#0078aa";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "http://www.tournament31.example/";
        }





        // Applies to every cup that the external API consumer reports through hasCup and whose
        // LinkTo is Site, so it can override any earlier named or id block for that cup. The logo
        // path is built from the alpha name: alpha name abc gives the file abc.png in the customer
        // image folder.
        if (ApiConsumerImpl.getSportswik().hasCup(cup) && cup.getLinkTo() == Cup.LinkTo.Site) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/" + cup.getAlphaName() + ".png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            // When a Site exists, its hostname becomes the back link. The null branch below clears
            // the link, so an earlier block's link is not kept either.
            Site site = SiteImpl.byCup(cup);
            if (site == null) {
                // Logged instead of thrown, the page is rendered without a link
                Logga.Crash(new NullPointerException("Finns ingen Site för " + cup.getAlphaName() + " trots att LinkTo är Site och det är en Sportswikcup!"));
                scope.theme.linkToWebsite = "";
            } else {
                scope.theme.linkToWebsite = site.getHostname();
            }

        }





        // Appends with += instead of replacing, so this rule is added after whatever CSS an
        // earlier block, including the API block above, set for the same cup. If none did, it
        // starts from the empty default.
        if (cup.getAlphaName().equals("kosanatta")) {
            scope.theme.extraCSS += " .logo-header{ background: black; } ";

        }

        // Only the logo changes. Every other field keeps the default or a value from an earlier
        // block for this cup.
        if (cup.getAlphaName().equals("fatpipeinvitation")) {
            scope.theme.logoUrl = "https://cdn.svenskalag.se/img/headers/userimg18543_817788.jpg?ver=1";
        }

        if (cup.getAlphaName().equals("busterstarletcup")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/busterstarletcup_banner.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#c32d2e";
            scope.theme.titleColor = "#c32d2e";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/buster-starlet-cup-2019";
        }

        // No link is set here, so the back link stays empty unless an earlier block for this cup,
        // such as the API block, already set one.
        if (cup.getAlphaName().equals("scorpionscup")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/scorpionscup.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
        }

        if (cup.getAlphaName().equals("eifp04invitational")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/general_sportswik_blue.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/eifp04invitational2018";
        }
        // From here on, several blocks apply the shared CSS template with only logo, colours and
        // link changed. Editing the template means editing each copy, because nothing ties them
        // together.
        if (cup.getAlphaName().equals("bromancup")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/broman-cup.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.laget.se/BromanCup/";
        }
        if (cup.getAlphaName().equals("moraoutdoor")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/moraoutdoor.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#2D9700";
            // The top bar uses a green colour but the title is black, so the two colours no longer
            // mirror each other as in most blocks.
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/mora-outdoor-2018";
        }
        if (cup.getAlphaName().equals("ladiesonly")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/ladiesonly.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#026BC6";
            scope.theme.titleColor = "#026BC6";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/ladies-only-2018";
        }


        if (cup.getAlphaName().equals("sundsvallfloorballgames")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/sundsvall_floorball_games.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/#/cupmagazine/176";
        }

        // Uses the inside logo position. The body rule adds a dark background with an image
        // repeated horizontally only, and the content box loses its rounded corners.
        if (cup.getAlphaName().equals("linkopingfloorballgames")) {
            scope.theme.logoUrl = "https://cdn.svenskalag.se/img/headers/userimg18542_776012.jpg?ver=1";
            scope.theme.externalLogoPosition = "inside";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    "body {\r\n" +
                    "    background-color: #1d0000;\r\n" +
                    "    background-image: url(https://cdn.svenskalag.se/img/bg/ice_red.jpg);\r\n" +
                    "    background-repeat: repeat-x;" +
                    "}" +
                    "body .content {" +
                    "	border-radius: 0" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.svenskalag.se/libk-floorball-games";
        }
        if (cup.getAlphaName().equals("oskhostlovscupen")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/osk_hostlovscupen.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#2D9700";
            scope.theme.titleColor = "#2D9700";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/#/cupmagazine/172";
        }
        if (cup.getAlphaName().equals("umecupen")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/umecupen.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#026BC6";
            scope.theme.titleColor = "#026BC6";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/umecupen-2018";
        }

        if (cup.getAlphaName().equals("umeafloorballfestival")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/umea_floorball_festival.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#2D9700";
            scope.theme.titleColor = "#2D9700";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-header { background:black; }" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/umeafloorball2018";
        }

        if (cup.getAlphaName().equals("nordiclightoutdoorsportsfloorball")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/nordic_light_outdoor_sports_floorball.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-header { background:black; }" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.sportswik.com/nlos";
        }

        if (cup.getAlphaName().equals("orebrocupeninnebandy")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/orebrocupeninnebandy.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#3c457c";
            scope.theme.titleColor = "black";
            // The header background matches topColor, while the title stays black.
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-header { background:#3c457c; }" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://www.laget.se/orebrocupeninnebandy/";
        }



        // Sets only the logo, so colours, position, CSS and link stay at their defaults or earlier
        // values.
        if (cup.getAlphaName().equals("orebrocupenhandboll")) {
            scope.theme.logoUrl = "https://sportswik.blob.core.windows.net/cupid148/pictureid510861.jpg";
        }

        if (cup.getAlphaName().equals("orebrocupen")) {
            scope.theme.logoUrl = "https://tournament32.example/images/logo_small.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#0093d0";
            scope.theme.titleColor = "#0093d0";
            // The top bar is made 200px tall with a background image, and the content is pulled up
            // by 150px without a shadow, so the content box covers most of that image. The logo is
            // capped at 123px on a white, padded header.
            scope.theme.extraCSS = " .skin-external .logo-header {background:white; padding: 20px;}" +
                    "body .logo-image img {display: block; margin: 0 auto;}" +
                    ".skin-external .logo-header img{ max-width: 123px; }" +
                    ".top a.backLink {" +
                    "    color: white; " +
                    "    padding-left: 10px; }" +
                    "body .top { " +
                    " background: " +
                    "url(https://tournament32.example/images/slider.jpg); " +
                    "    background-size: 100%;" +
                    "	 height: 200px;" +
                    "}" +
                    "body .cm_container .content {" +
                    "	 margin-top: -150px;  " +
                    "box-shadow: none;}";
            scope.theme.linkToWebsite = "http://www.tournament32.example/";
        }
        if (cup.getAlphaName().equals("orebrocupeninomhus")) {
            scope.theme.logoUrl = "http://www.tournament32.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#0093d0";
            scope.theme.titleColor = "#0093d0";
            // Same colours as the block above, but it uses the plain header without the tall image
            // bar, and the back link gets 10px left padding.
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .logo-image img {display: block; margin: 0 auto;}" +
                    ".top a.backLink {" +
                    "    color: white; " +
                    "    padding-left: 10px; }";
            scope.theme.linkToWebsite = "http://indoor.tournament32.example/";
        }
        if (cup.getAlphaName().equals("norwaysummergames")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/nsg/nsg_small.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#1c9ed0";
            scope.theme.titleColor = "#1c9ed0";
            // Keeps 10px of header padding instead of the zero padding most blocks use, which
            // leaves a margin around the small logo.
            scope.theme.extraCSS = " .skin-external .logo-header {padding: 10px}" +
                    ".top a.backLink {" +
                    "    color: white; " +
                    "    padding-left: 10px; }";
            scope.theme.linkToWebsite = "http://www.tournament33.example";
        }
        if (cup.getAlphaName().equals("forwardcupen")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/forwardcupen.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "black";
            // Removes the content border and keeps the header top padding at zero with !important.
            // The inline-block back link with left padding stays off the bar edge.
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    ".content {border-width:0}" +
                    ".skin-external .logo-header img { max-width:none; display: block} " +
                    " .logo-header {padding-top:0 !important}" +
                    " .top a.backLink {" +
                    "    color: white; " +
                    "    padding-left: 12px; " +
                    "    display: inline-block;" +
                    "}";
            scope.theme.linkToWebsite = "http://www.tournament34.example/";
        }
        if (cup.getAlphaName().equals("renailvintercup")) {
            scope.theme.logoUrl = "https://tournament35.example/images/logo.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#0f5683";
            scope.theme.titleColor = "black";
            // The header background is a slightly darker blue than topColor, so the logo band and
            // top bar read as two shades.
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0; background: #0b4f7a}" +
                    "body .logo-image img {" +
                    "    max-width: 100% !important; " +
                    "    width: auto !important;" +
                    "    display: block !important;" +
                    "    margin: 0 auto !important;" +
                    "}" +
                    ".top .backLink { " +
                    " color: white; " +
                    "}";
            scope.theme.linkToWebsite = "https://tournament35.example/";
        }
        // No logo at all: the URL is null and the position empty. The back link carries an icon as
        // a left background image. Its 72px left padding moves the text past the icon, and a 73px
        // line height matches the 73px bar so the text is vertically centred.
        if (cup.getAlphaName().equals("gratangsturneringen")) {
            scope.theme.logoUrl = null;
            scope.theme.externalLogoPosition = "";
            scope.theme.topColor = "rgba(13, 177, 75, 1)";
            scope.theme.titleColor = "rgba(13, 177, 75, 1)";
            scope.theme.extraCSS = " .skin-external .logo-header {padding:0}" +
                    "body .top {height: 73px}" +
                    ".top a.backLink {" +
                    "    color: white; " +
                    "    padding-left: 72px; " +
                    "    background: url('https://static.wixstatic.com/media/19e509_4295b9a3e04e42cb83fef7eaa6c2bd4f.png/v1/fill/w_59,h_60,al_c,usm_0.66_1.00_0.01/19e509_4295b9a3e04e42cb83fef7eaa6c2bd4f.png') no-repeat left center; " +
                    "    line-height: 73px; " +
                    "    display: inline-block;" +
                    "}";
            scope.theme.linkToWebsite = "http://www.tournament36.example/";
        }

        if (cup.getAlphaName().equals("sverigecupen")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/sverigecupen.jpg";
            scope.theme.externalLogoPosition = "inside";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "rgb(0,61,133)";
            // html and body at 100 percent height, together with a fixed background sized auto 100
            // percent, make the background image fill the viewport height while scrolling. display
            // block with !important forces the logo header to show.
            scope.theme.extraCSS = "html,body {height:100%}" +
                    "div.logo-header {display: block !important}" +
                    " .content  { border:0px !important; border-radius:0 !important; box-shadow:none !important;     " +
                    "padding-top: 5px; " +
                    "}" +
                    "body {     " +
                    "	  background: url(http://www.tournament37.example/images/bg.jpg);" +
                    "    background-attachment: fixed;" +
                    "    background-size: auto 100%; " +
                    "}" +
                    ".logo-header {padding-top:0 !important} " +
                    ".top a {color: #eee}";
            scope.theme.linkToWebsite = "http://www.tournament37.example/";

        }

        if (cup.getAlphaName().equals("icaolandcup")) {
            scope.theme.logoUrl = "http://tournament38.example/images/logo.png";
            // No logo position is set, so the default above applies. The top colour is 80 percent
            // opaque green.
            scope.theme.topColor = "rgba(0, 144, 55, 0.8)";
            scope.theme.titleColor = "#68a848";
            scope.theme.extraCSS = "html,body {height:100%}" +
                    "body {     " +
                    "	  background: url(http://tournament38.example/images/bg.jpg);" +
                    "    background-attachment: fixed;" +
                    "    background-size: auto 100%; " +
                    "}" +
                    ".logo-header {padding-top:0 !important} " +
                    ".top a {color: #eee}";
            scope.theme.linkToWebsite = "http://www.tournament38.example/";
        }
        if (cup.getAlphaName().equals("nordicinvitationalcup")) {
            scope.theme.logoUrl = "https://myclub-site.s3.amazonaws.com/uploads/banners/000/000/673/NIC_banner.jpg";
            scope.theme.topColor = "#e20018";
            scope.theme.externalLogoPosition = "inside";
            // Replaces the translated text with fixed Swedish markup, so this cup shows the same
            // back-link text in every language.
            scope.theme.backToWebsiteText = "&laquo; Tillbaka";
            scope.theme.extraCSS = ".content {border-width:0}" +
                    ".skin-external .logo-header img { max-width:none}  " +
                    ".logo-header {padding-top:0 !important} " +
                    ".top a {color: white}";
            scope.theme.linkToWebsite = "http://www.tournament39.example/";
        }
        if (cup.getAlphaName().equals("parisworldgames")) {

            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/pwg2019.jpg";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#303192";
            scope.theme.titleColor = "#303192";

            // The logo is capped at 250px on a white, unpadded header, and the back link is light
            // grey rather than white.
            scope.theme.extraCSS = ".skin-external .logo-header {" +
                    "    padding: 0px; " +
                    "    background: white;" +
                    "}" +
                    ".skin-external .logo-header img {" +
                    "     max-width: 250px;" +
                    "}" +
                    ".top a {color: #eee}";

            scope.theme.linkToWebsite = "http://www.tournament40.example/";
        }
        // Themed by id. The same id is excluded from isLinkedWebsite at the end, so this hand-set
        // theme survives even if the cup links to a WebSite. topColor none is passed through as a
        // plain string.
        if (cup.getId() == 4065020) {

            scope.theme.logoUrl = "http://tournament41.example/images/logo.png";

            scope.theme.externalLogoPosition = "above";
            scope.theme.topColor = "none";
            scope.theme.titleColor = "black";

            // The empty string fragment adds nothing. The image rules cap the logo at 115px height
            // with !important, and box-sizing border-box keeps the 30px top padding inside that
            // height; the vendor-prefixed copies cover older browsers.
            scope.theme.extraCSS = " body {" +
                    "		background-image: url(http://tournament41.example/images/bg.jpg);" +
                    "		background-attachment: fixed !important;" +
                    "		background-repeat: no-repeat;" +
                    "		background-color: #FFF;" +
                    "		background-position: top center;" +
                    "		background-size: cover;} " +
                    ".top a {color: #CACACA}" +
                    "" +
                    ".skin-external .logo-header { padding-bottom: 0 }" +
                    ".skin-external .logo-header img {" +
                    "    max-width: 1000px; max-height: 115px !important; margin-bottom: 10px; " +
                    "    padding-top: 30px !important; " +
                    "    -webkit-box-sizing: border-box;" +
                    " -moz-box-sizing: border-box;" +
                    " box-sizing: border-box; }";

            scope.theme.linkToWebsite = "http://tournament41.example/";
        }

        // Another id-keyed block with the above position. Its negative image margin pulls the logo
        // 5px outward on every side.
        if (cup.getId() == 1614021) {

            scope.theme.logoUrl = "http://www.tournament42.example/img/logo.png";

            scope.theme.externalLogoPosition = "above";
            scope.theme.topColor = "#3473BA";
            scope.theme.titleColor = "#2CBD5B";

            scope.theme.extraCSS = " body {" +
                    "		background: url(http://www.tournament42.example/img/bg.jpg) no-repeat center fixed;" +
                    "		background-size: cover;" +
                    "		background-color: #FFF;} " +
                    ".skin-external .logo-header { padding-bottom: 0 }" +
                    ".skin-external .logo-header img { margin: -5px }";

            scope.theme.linkToWebsite = "http://tournament42.example";
        }

        // startsWith matches every alpha name beginning with the prefix, so new cups with such
        // names get this theme automatically. The logo image is also set as the .logo-image
        // background, stretched to 100 percent in both directions.
        if (cup.getAlphaName().startsWith("selected")) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/selectedplayer.png";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "black";
            scope.theme.titleColor = "#cc9933";
            scope.theme.extraCSS = "body .top a { color:white; }" +
                    ".logo-image {" +
                    "       background-image: url(//static.tourneyhost.example/images/reg/kunder/selectedplayer.png);\r\n" +
                    "    background-repeat: no-repeat;\r\n" +
                    "    background-size: 100% 100%; }" +
                    ".skin-external .logo-header { " +
                    "    padding: 0px; }" +
                    ".skin-external .logo-header img { max-width: 980px; } " +
                    ".languageBar {margin-top: 11px !important; position: relative; z-index: 2;} ";

            // Only these three ids and the two alpha names below get a link, and all five set the
            // same one. Any other cup matching the prefix keeps an empty link or one set earlier.
            if (cup.getId() == 8776745) scope.theme.linkToWebsite = "http://www.tournament43.example/team-cup-1/";
            if (cup.getId() == 6625459) scope.theme.linkToWebsite = "http://www.tournament43.example/team-cup-1/";
            if (cup.getId() == 7941904) scope.theme.linkToWebsite = "http://www.tournament43.example/team-cup-1/";
            if (cup.getAlphaName().equals("selectedplayercupnykoping")) scope.theme.linkToWebsite = "http://www.tournament43.example/team-cup-1/";
            if (cup.getAlphaName().equals("selectedplayercupkarlstad")) scope.theme.linkToWebsite = "http://www.tournament43.example/team-cup-1/";

        }


        if (cup.getId() == 2173869) {

            // Clears extraCSS first so that the += lines below build from empty rather than
            // appending to CSS left by an earlier matching block.
            scope.theme.extraCSS = "";
            scope.theme.logoUrl = "http://tournament44.example/images/logo.gif";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#00385D";
            scope.theme.linkToWebsite = "http://www.tournament44.example";

            // Each appended rule ends with a newline. Because these are appends, the order of the
            // four lines is the order of the rules in the output.
            scope.theme.extraCSS += " .logo-image img { max-width: 100% !important; display: block; margin: 0 auto; } \n";
            scope.theme.extraCSS += " .logo-header { padding:0 !important; } \n";
            scope.theme.extraCSS += " body .top { background-image: url(http://tournament44.example/images/fade.png); background-size: 50px 50px; } \n";
            scope.theme.extraCSS += " body .top a { color:white } \n";

        }


        // Changes only the back-link text, CSS and link. The logo stays empty unless an earlier
        // block set it, and the colours stay at their defaults.
        if (cup.getId() == 6294405) {

            scope.theme.backToWebsiteText = "&laquo; Turneringens hemsida";

            // The @media block drops the content's rounded corners only on viewports at least
            // 768px wide. Narrower screens keep the base radius.
            scope.theme.extraCSS = "body  { background: #eee;  } " +
                    "@media (min-width: 768px) { " +
                    "	.content { border-radius: 0px; }" +
                    "}" +
                    "body .top { background: rgba(34,127,80,1); }" +
                    "body .top a { color:white; font-weight: 600; letter-spacing: -0.5px; }" +
                    "body h2 { color: #666; }";

            scope.theme.linkToWebsite = "http://www.tournament45.example";
        }


        // Shared theme for two ids. The two single-id blocks after it then set each id's own logo
        // and link, overriding values from here where they differ.
        if (cup.getId() == 4563071 || cup.getId() == 6595351) {

            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/ahus_banner_new.png";
            scope.theme.topColor = "#25283D";
            scope.theme.titleColor = "#25283D";
            scope.theme.externalLogoPosition = "top";

            // The back-link text, as translated at the start or changed by an earlier block, is
            // passed through Util.Ullllll and the result stored back.
            scope.theme.backToWebsiteText = Util.Ullllll(scope.theme.backToWebsiteText);

            scope.theme.extraCSS = "@font-face {  \n" +
                    "  font-family: 'Blender'; \n" +
                    "  src: url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Book.eot'); /* IE9 Compat Modes */ \n" +
                    "  src: url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Book.eot?#iefix') format('embedded-opentype'), /* IE6-IE8 */ \n" +
                    "       url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Book.woff2') format('woff2'), \n" +
                    "       url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Book.woff') format('woff'), \n" +
                    "       url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Book.ttf') format('truetype'); \n" +
                    "  font-weight: normal; \n" +
                    "  font-style: normal; \n" +
                    "} \n" +
                    "@font-face { \n" +
                    "  font-family: 'Blender'; \n" +
                    "  src: url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Bold.eot'); /* IE9 Compat Modes */ \n" +
                    "  src: url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Bold.eot?#iefix') format('embedded-opentype'), /* IE6-IE8 */ \n" +
                    "       url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Bold.woff2') format('woff2'), \n" +
                    "       url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Bold.woff') format('woff'), \n" +
                    "       url('//static.tourneyhost.example/images/reg/kunder/ahus/fonts/Blender-Bold.ttf') format('truetype'); \n" +
                    "  font-weight: bold; \n" +
                    "  font-style: normal; \n" +
                    "}";


            // Appended after the @font-face rules. The selector body h2,h3 matches h2 elements
            // under body and every h3, because the comma separates two complete selectors.
            scope.theme.extraCSS +=
                    "body h2,h3 { font-family: \"Blender\", \"Open sans\", \"Helvetica Neue\", Helvetica, Arial, sans-serif; " +
                            "    color: #666; " +
                            "}";
            scope.theme.extraCSS +=
                    "body h2 { font-size: 20px;  " +
                            " }";


            scope.theme.extraCSS +=
                    "body { background:white; }";
            scope.theme.extraCSS +=
                    "body .content { border: 0 none; box-shadow:none; }";

            // Full-width banner with white link text at 0.6 opacity that becomes fully opaque on
            // hover.
            scope.theme.extraCSS +=
                    " .skin-external .logo-header img {" +
                            "	max-width: 100%;" +
                            "	width: 100%;	display:block;}" +
                            ".skin-external .logo-header {padding:0}" +
                            ".top a {color:white; font-weight: normal; opacity: 0.6; margin-left: 20px;}" +
                            ".top a:hover {opacity:1}";

            scope.theme.linkToWebsite = "http://tournament46.example/beach-handball/";

        }


        if (cup.getId() == 4563071) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/ahus_banner_new.png";
            scope.theme.linkToWebsite = "http://tournament46.example/beach-handball/";
        }

        // Runs after the shared block, so this id ends up with its own banner and link while
        // keeping the shared colours, fonts and CSS.
        if (cup.getId() == 6595351) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/ahus_fotboll_banner_new.png";
            scope.theme.linkToWebsite = "https://tournament46.example/beach-football";
        }

        // The top bar gets a 25px black top border and a 980px maximum width, centred. A negative
        // top margin on .languageBar moves it up by 93px into the header area.
        if (cup.getId() == 6408972) {
            scope.theme.logoUrl = "http://www.tournament47.example/images/top.gif";
            scope.theme.externalLogoPosition = "top";
            scope.theme.topColor = "#ffcc00";
            scope.theme.extraCSS =
                    ".skin-external .logo-header { padding: 18px 2% 13px } " +
                            ".skin-external .logo-header img { max-width: 100%; }" +
                            "body .top a { color: #353434; font-weight: normal; } " +
                            "body .top { border-top: 25px solid black;  text-indent: 5px;  max-width: 980px; margin: 0 auto 20px; } " +
                            ".languageBar { margin-top: -93px !important; }";
            scope.theme.linkToWebsite = "http://www.tournament47.example";
            // Prefixes the HTML entity &lt; to the translated text instead of replacing it, so the
            // text stays language dependent.
            scope.theme.backToWebsiteText = " &lt; " + scope.theme.backToWebsiteText;
        }


        if (cup.getId() == 2010930) {
            scope.theme.logoUrl = "http://tournament48.example/images/logo.png";
            scope.theme.linkToWebsite = "http://tournament48.example/";
            // .top display none hides the top bar, which other blocks' selectors show contains the
            // back link. The background is a fixed image scaled to cover the viewport, and html
            // background none removes any background from the root element.
            scope.theme.extraCSS = "body {" +
                    "   background-attachment: fixed; " +
                    "	background-image: url('http://tournament48.example/images/bg.jpg'); " +
                    "	background-position: center top; " +
                    "	background-size: cover;} " +
                    "html {background:none} " +
                    "body .content { border: 0 none; box-shadow: none } " +
                    ".top {display:none;}" +
                    ".skin-external .logo-header {padding:0}";
        }

        // Title colour and the h2 colour in extraCSS are close but separate blues. The white body
        // background uses !important to beat normal-priority body backgrounds.
        if (cup.getId() == 6339495) {
            scope.theme.logoUrl = "https://tournament49.example/images/logo-header.svg";
            scope.theme.topColor = "#ffd100";
            scope.theme.linkToWebsite = "https://tournament49.example";
            scope.theme.titleColor = "#004b93";
            scope.theme.extraCSS = "body .content { border: 0 none; border-radius:0; box-shadow: none } \n" +
                    "body .top a {color: white} \n" +
                    " body h2 {color: #00457C} \n" +
                    ".skin-external .logo-header {padding: 20px 0}" +
                    "body { background: white !important; }";
        }

        if (cup.getId() == 6290368) {
            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/stockholms_fotbollscup.png";
            scope.theme.extraCSS
                    = " .skin-external .logo-header img { max-width: 100%; }" +
                    " .skin-external .logo-header { padding-top: 0px }" +
                    " body .top { background: #FFFFFF;} ";
            // Light darkness matches the white .top background set in the CSS just above.
            scope.theme.topDarkness = "light";
            scope.theme.linkToWebsite = "http://www.tournament50.example/";
        }


        // Changes only the logo, like the other one-line blocks.
        if (cup.getAlphaName().equals("fyrverkericupen")) {
            scope.theme.logoUrl = "http://www.tournament51.example/images/logo.png";
        }

        // One of two blocks that set backgroundImageUrl, and it also changes backgroundColor. The
        // linked-website block would reset backgroundColor if it also matched this cup.
        if (cup.getId() == 3799371) {

            scope.theme.backgroundImageUrl = "http://tournament52.example/images/bg.jpg";
            scope.theme.backgroundColor = "#82B470";

            scope.theme.logoUrl = "http://tournament52.example/images/logo-big.png";
            scope.theme.externalLogoPosition = "inside";

            // Hides the top bar, gives the logo area a white background with an 11px blue bottom
            // border, and scales the image to 90 percent with vertical padding. The body
            // background is fixed, centred and not repeated.
            scope.theme.extraCSS =
                    ".top {display:none} \n" +
                            "body .logo-header { margin:0 !important } \n" +
                            "body .logo-image { background:white; margin: 0 auto; border-bottom: 11px solid #0070a2 } \n" +
                            "body .logo-image img { width: 90%; padding: 20px 0px; } \n" +
                            "body .content { border-radius:0; box-shadow: none } \n" +
                            "body { background-repeat: no-repeat;  background-position: center top; background-attachment: fixed;  }";

            scope.theme.linkToWebsite = "http://www.tournament52.example";
        }

        if (cup.getId() == 515) {
            scope.theme.logoUrl = "https://www.tournament53.example/images/logo.png";
        }

        // backgroundImageUrl is set, and the body rule also layers the same top image over a
        // second tiled image. In a multi-background list, the first image is drawn on top.
        if (cup.getId() == 3906122) {
            scope.theme.backgroundImageUrl = "http://tournament54.example/images/top.jpg";
            scope.theme.logoUrl = "http://tournament54.example/images/top-logo.png";
            scope.theme.externalLogoPosition = "above";

            scope.theme.extraCSS =
                    ".top {display:none} \n" +
                            "body { background: url('http://tournament54.example/images/top.jpg') no-repeat top center, url('http://tournament54.example/images/bg.jpg') }";

            scope.theme.linkToWebsite = "http://tournament54.example/";
        }


        if (cup.getId() == 978173) {

            scope.theme.topColor = "rgb(4, 20, 36)";
            scope.theme.backgroundColor = "white";

            scope.theme.logoUrl = "//static.tourneyhost.example/images/reg/kunder/warbergsspelen_logo.png";
            scope.theme.externalLogoPosition = "above";

            // Breakpoints at 768px and 992px widen the logo area from 740px to 980px. Below 768px
            // the image gets a 25px left margin instead. From 768px up, a 90px bottom border under
            // the header and a -40px top margin on the content make the content overlap that
            // border.
            scope.theme.extraCSS =
                    " \n" +
                            "body .logo-header { text-align:left !important; margin: 20px 0 0 0 !important; padding-bottom: 20px;  } \n" +
                            "@media(min-width: 768px) {  body .logo-header { border-bottom: 90px solid rgb(22,37,51);  } } \n" +
                            "@media(min-width: 768px) {  body .content {  margin: -40px auto 0; box-shadow: 0 0px 15px rgba(0,0,0,0.3) } } \n" +
                            "@media(min-width: 768px) {  body .logo-header .logo-image { width: 740px; margin: 0 auto; } }\n" +
                            "@media(min-width: 992px) {  body .logo-header .logo-image { width: 980px; margin: 0 auto; } }\n" +
                            "@media(max-width: 767px) {  body .logo-header img { margin-left: 25px; } }";


            scope.theme.linkToWebsite = "http://www.tournament55.example";
        }

        if (cup.getId() == 669804) {


            scope.theme.backgroundColor = "#0069be";
            scope.theme.topColor = "#f05a32";
            // Light darkness with an orange top colour, combined with the inside logo position and
            // a shadowed, square-cornered content box.
            scope.theme.topDarkness = "light";
            scope.theme.logoUrl = "http://tournament56.example/images/logo.jpg";
            scope.theme.externalLogoPosition = "inside";

            scope.theme.extraCSS = ".content { " +
                    "	border-radius: 0px; " +
                    "	box-shadow: 0 3px 5px #1B1B1B; }" +
                    ".skin-external .logo-header {text-align:left; padding-left: 30px}" +
                    ".top a { color: #fff; }" +
                    ".logo {margin: 10px 0 0 0;}";

            scope.theme.linkToWebsite = "http://tournament56.example/";

        }


        if (cup.getId() == 284) {


            // Id-keyed with the upload URL built around the same id. topColor is set after
            // extraCSS, and the CSS also colours .top with the same value.
            scope.theme.logoUrl = "http://upload.tourneyhost.example/cups/284/attachments/logo.png";
            scope.theme.linkToWebsite = "http://www.tournament57.example";
            scope.theme.extraCSS = ".top {background: #813f90} .top a {color: #fff}";
            scope.theme.topColor = "#813f90";
        }


        if (cup.getId() == 587096) {

            scope.theme.logoUrl = "http://tournament58.example/images/logo.png";
            scope.theme.linkToWebsite = "http://www.tournament58.example";
            scope.theme.topColor = "#69a441";
            scope.theme.titleColor = "#69a441";
            // Sets both colours to the same green and only a white link rule as CSS.
            scope.theme.extraCSS = ".top a {color: white}";
        }


        // Looked up for every cup, whether or not the condition below holds. The result is used
        // only inside the following block.
        WebSite website = WebSiteImpl.byCup(cup);
        // True only with a WebSite, LinkTo equal to WebSite, and an id other than the one themed
        // by hand earlier.
        boolean isLinkedWebsite = website != null && cup.getLinkTo() == Cup.LinkTo.WebSite && (cup.getId() != 4065020);
        boolean isFlygfyrenException = cup.getAlphaName().equals("flygfyrensommarcup");
        // This and the previous line let two alpha names enter the block whatever their LinkTo
        // value.
        boolean isNovaOpenException = cup.getAlphaName().equals("novaopen");
        // Theme taken from the cup's WebSite
        if ( isLinkedWebsite || isFlygfyrenException || isNovaOpenException) {
            // Index 0 feeds the top colour and index 2 the title colour, so the list must hold at
            // least three entries. Index 1 is not read here.
            List<String> colors = website.getColors();

            // Resets the background to the ThemeData default, discarding any colour an earlier
            // block set for this cup.
            scope.theme.backgroundColor = "#f6f7f8";
            scope.theme.topColor = colors.get(0);
            scope.theme.titleColor = colors.get(2);
            int[] topbar = Util.hex2rgb(scope.theme.topColor);
            // Perceived brightness of the top colour
            double topBest = 0.3 * (topbar[0] / 256.0) + 0.59 * (topbar[1] / 256.0) + 0.11 * (topbar[2] / 256.0);
            // Only switches to light. A darker colour leaves the existing value, which may already
            // be light from an earlier block for the same cup.
            if (topBest > 0.8) {
                scope.theme.topDarkness = "light";
            }

            // Copies the skin from the WebSite. Only spanne and xmas change the logo below; any
            // other skin keeps the logo URL set earlier or the empty default.
            scope.theme.skin = website.getSkin();
            List<WebImageImpl> images = website.getImages();

            // The first list entry is the logo source. The branches below fall back to a service
            // path when that entry is null.
            WebImageImpl image = images.get(0);

            if (scope.theme.skin.equals("spanne")) {
                if (image != null) {
                    // A protocol-relative URL: the leading // lets the browser reuse the page's
                    // scheme. static. is joined to the current environment's base domain, followed
                    // by the image's web path requested at width 330.
                    scope.theme.logoUrl = "//static." + Cup.Environment.getCurrent().baseDomain() + image.getWebPath().setWidth(330).toString();
                } else {
                    // Fallback relative path to a logo service, with width 330 and height 110
                    // given in the query.
                    scope.theme.logoUrl = "/service/website.LogoImageService?type=logo&w=330&h=110";
                }
            }

            if (scope.theme.skin.equals("xmas")) {
                if (image != null) {
                    // Same construction as the spanne branch, but at width 980 to match a
                    // full-width banner.
                    scope.theme.logoUrl = "//static." + Cup.Environment.getCurrent().baseDomain() + image.getWebPath().setWidth(980).toString();
                } else {
                    // Fallback for xmas, with width 980 and height 110.
                    scope.theme.logoUrl = "/service/website.LogoImageService?type=logo&w=980&h=110";
                }
            }
            // Appends a slash and the language code to the WebSite URL. A URL u with language code
            // en gives u/en. This replaces any link set earlier for the cup.
            scope.theme.linkToWebsite = website.getUrl() + "/" + language.getCode();
        }
    }

}
