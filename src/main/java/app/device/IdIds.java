/*
 * Gathers ID resource values in two groups: seventy-six literal integers and six named entries
 * copied from the generated R class. The literal group keeps its numbers no matter how resources
 * are renumbered in later builds, while the named group takes whatever R holds. Every field is
 * public, static and non-final, so values are read at runtime and any class can reassign them.
 */
package app.device;

import com.fenrotor.client.R;

/**
 * Non-final static fields are not constant expressions, so none of these IDs can be used as a case
 * label in a switch statement.
 */
public final class IdIds {
    /**
     * id1 through id26 hold strictly increasing values with some gaps between them; for example,
     * id3 and id4 differ by 21 (2131296512 to 2131296533).
     */
    public static int id1 = 2131296510;
    public static int id2 = 2131296511;
    public static int id3 = 2131296512;
    public static int id4 = 2131296533;
    public static int id5 = 2131296540;
    public static int id6 = 2131296545;
    public static int id7 = 2131296546;
    public static int id8 = 2131296568;
    public static int id9 = 2131296575;
    public static int id10 = 2131296576;
    public static int id11 = 2131296577;
    public static int id12 = 2131296578;
    public static int id13 = 2131296579;
    public static int id14 = 2131296580;
    public static int id15 = 2131296583;
    public static int id16 = 2131296584;
    public static int id17 = 2131296585;
    public static int id18 = 2131296586;
    public static int id19 = 2131296603;
    public static int id20 = 2131296615;
    public static int id21 = 2131296616;
    public static int id22 = 2131296617;
    public static int id23 = 2131296618;
    public static int id24 = 2131296619;
    public static int id25 = 2131296706;
    public static int id26 = 2131296707;
    /**
     * From id27 through id74, entries alternate between a lower ascending run in the odd-numbered
     * fields (starting at 2131296324) and a higher ascending run in the even-numbered fields
     * (starting at 2131296744). As a result, field number says nothing about value order.
     */
    public static int id27 = 2131296324;
    public static int id28 = 2131296744;
    public static int id29 = 2131296325;
    public static int id30 = 2131296754;
    public static int id31 = 2131296326;
    public static int id32 = 2131296755;
    public static int id33 = 2131296327;
    public static int id34 = 2131296759;
    public static int id35 = 2131296332;
    public static int id36 = 2131296760;
    public static int id37 = 2131296360;
    public static int id38 = 2131296761;
    public static int id39 = 2131296390;
    public static int id40 = 2131296762;
    public static int id41 = 2131296424;
    public static int id42 = 2131296766;
    public static int id43 = 2131296426;
    public static int id44 = 2131296767;
    public static int id45 = 2131296427;
    public static int id46 = 2131296782;
    public static int id47 = 2131296455;
    public static int id48 = 2131296846;
    public static int id49 = 2131296458;
    public static int id50 = 2131296847;
    public static int id51 = 2131296459;
    public static int id52 = 2131296886;
    public static int id53 = 2131296460;
    public static int id54 = 2131296890;
    public static int id55 = 2131296461;
    public static int id56 = 2131296891;
    public static int id57 = 2131296462;
    public static int id58 = 2131296892;
    public static int id59 = 2131296463;
    public static int id60 = 2131296894;
    public static int id61 = 2131296465;
    public static int id62 = 2131296895;
    public static int id63 = 2131296466;
    public static int id64 = 2131296896;
    public static int id65 = 2131296475;
    public static int id66 = 2131296948;
    public static int id67 = 2131296476;
    public static int id68 = 2131296949;
    public static int id69 = 2131296477;
    public static int id70 = 2131296950;
    public static int id71 = 2131296496;
    public static int id72 = 2131296951;
    public static int id73 = 2131296497;
    public static int id74 = 2131296952;
    /**
     * id75 and id76 continue the lower run and end just below id1's 2131296510. The three groups
     * cover separate value ranges and each one strictly increases, so no two literal IDs here
     * share a value.
     */
    public static int id75 = 2131296508;
    public static int id76 = 2131296509;

    /**
     * The named entries are assigned from R when IdIds is first initialized. They therefore follow
     * resource renumbering between builds, which the literal entries above cannot.
     */
    public static int fragmentContainer = R.id.fragmentContainer;
    public static int web_overlay_layout = R.id.web_overlay_layout;
    public static int rbx_edit_text = R.id.rbx_edit_text;
    public static int loading_layout = R.id.loading_layout;
    public static int loading_content_stub = R.id.loading_content_stub;
    public static int loading_progress_view = R.id.loading_progress_view;
}
