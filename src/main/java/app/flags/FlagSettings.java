/*
 * Declares a typed view of flag settings on top of the name-keyed FlagMap, so callers can read a
 * value through a dedicated accessor or look a Flag up by name and walk the entries. The nested
 * Factory builds instances, and each call to create returns a new FlagSettingsImpl. Accessors come
 * in four return types, boolean, int, long and String. Each type is numbered in its own sequence,
 * and the declarations of the four kinds are interleaved.
 */
package app.flags;

import flagsimpl.FlagSettingsImpl;

/**
 * Extending FlagMap means any implementation must supply getFlag and getEntries alongside every
 * typed accessor below. Adding an abstract method here stops each implementing class from
 * compiling until it implements that method too, unless the method is given a default body.
 */
public interface FlagSettings extends FlagMap {
    /**
     * A nested class in an interface is implicitly public and static, so it is created as new
     * FlagSettings.Factory() without needing any FlagSettings instance.
     */
    class Factory {
        /**
         * create is an instance method, so callers first need a Factory object. It builds a new
         * FlagSettingsImpl on each call and stores no reference to it, so two calls give two
         * separate objects.
         */
        public FlagSettings create() {
            return new FlagSettingsImpl();
        }
    }

    /**
     * Boolean accessors use the is prefix and the rest use get, which follows the JavaBeans
     * pattern. Under bean introspection, isFlag1 maps to a property named flag1 and getIntFlag1
     * maps to intFlag1.
     */
    boolean isFlag1();
    boolean isFlag2();
    boolean isFlag3();
    boolean isFlag4();
    boolean isFlag5();
    /**
     * Int accessors return a primitive int, so a result is always present and lies between
     * -2,147,483,648 and 2,147,483,647.
     */
    int getIntFlag1();
    boolean isFlag6();
    boolean isFlag7();
    /**
     * String accessors are the only ones here with a reference return type, so they are the only
     * ones that can return null. Callers of the boolean, int and long accessors can never receive
     * null.
     */
    String getStringFlag1();
    boolean isFlag8();
    String getStringFlag2();
    boolean isFlag9();
    boolean isFlag10();
    boolean isFlag11();
    boolean isFlag12();
    boolean isFlag13();
    boolean isFlag14();
    boolean isFlag15();
    boolean isFlag16();
    String getStringFlag3();
    boolean isFlag17();
    boolean isFlag18();
    boolean isFlag19();
    boolean isFlag20();
    boolean isFlag21();
    boolean isFlag22();
    boolean isFlag23();
    boolean isFlag24();
    int getIntFlag2();
    String getStringFlag4();
    boolean isFlag25();
    String getStringFlag5();
    boolean isFlag26();
    boolean isFlag27();
    boolean isFlag28();
    boolean isFlag29();
    boolean isFlag30();
    boolean isFlag31();
    boolean isFlag32();
    boolean isFlag33();
    int getIntFlag3();
    boolean isFlag34();
    boolean isFlag35();
    boolean isFlag36();
    boolean isFlag37();
    boolean isFlag38();
    boolean isFlag39();
    /**
     * Long accessors can carry values past the int range. For example, 3,000,000,000 exceeds the
     * int maximum of 2,147,483,647, so among the numeric accessors only a long getter can return
     * it.
     */
    long getLongFlag1();
    boolean isFlag40();
    int getIntFlag4();
    boolean isFlag41();
    boolean isFlag42();
    boolean isFlag43();
    boolean isFlag44();
    boolean isFlag45();
    int getIntFlag5();
    boolean isFlag46();
    boolean isFlag47();
    int getIntFlag6();
    boolean isFlag48();
    boolean isFlag49();
    int getIntFlag7();
    String getStringFlag6();
    boolean isFlag50();
    boolean isFlag51();
    boolean isFlag52();
    int getIntFlag8();
    boolean isFlag53();
    boolean isFlag54();
    int getIntFlag9();
    int getIntFlag10();
    String getStringFlag7();
    boolean isFlag55();
    boolean isFlag56();
    boolean isFlag57();
    int getIntFlag11();
    /**
     * Each return type keeps its own numbering. Here getLongFlag2 sits between getIntFlag11 and
     * getIntFlag12, so the number in a name counts only earlier accessors of the same type and
     * says nothing about position in the file.
     */
    long getLongFlag2();
    int getIntFlag12();
    boolean isFlag58();
    boolean isFlag59();
    boolean isFlag60();
    long getLongFlag3();
    boolean isFlag61();
    boolean isFlag62();
    int getIntFlag13();
    boolean isFlag63();
    boolean isFlag64();
    int getIntFlag14();
    long getLongFlag4();
    boolean isFlag65();
    boolean isFlag66();
    boolean isFlag67();
    int getIntFlag15();
    boolean isFlag68();
    boolean isFlag69();
    int getIntFlag16();
    boolean isFlag70();
    boolean isFlag71();
    boolean isFlag72();
    boolean isFlag73();
    boolean isFlag74();
    boolean isFlag75();
    boolean isFlag76();
    int getIntFlag17();
    boolean isFlag77();
    boolean isFlag78();
    boolean isFlag79();
    boolean isFlag80();
    String getStringFlag8();
    boolean isFlag81();
    int getIntFlag18();
    boolean isFlag82();
    int getIntFlag19();
    String getStringFlag9();
    boolean isFlag83();
    boolean isFlag84();
    int getIntFlag20();
    String getStringFlag10();
    boolean isFlag85();
    boolean isFlag86();
    int getIntFlag21();
    boolean isFlag87();
    boolean isFlag88();
    String getStringFlag11();
    boolean isFlag89();
    boolean isFlag90();
    boolean isFlag91();
    boolean isFlag92();
    boolean isFlag93();
    boolean isFlag94();
    long getLongFlag5();
    int getIntFlag22();
    int getIntFlag23();
    boolean isFlag95();
    int getIntFlag24();
    boolean isFlag96();
    boolean isFlag97();
    boolean isFlag98();
    boolean isFlag99();
    boolean isFlag100();
    boolean isFlag101();
    int getIntFlag25();
    boolean isFlag102();
    int getIntFlag26();
    int getIntFlag27();
    boolean isFlag103();
    boolean isFlag104();
    int getIntFlag28();
    boolean isFlag105();
    boolean isFlag106();
    String getStringFlag12();
    boolean isFlag107();
    boolean isFlag108();
    boolean isFlag109();
    boolean isFlag110();
    boolean isFlag111();
    boolean isFlag112();
    boolean isFlag113();
    boolean isFlag114();
    boolean isFlag115();
    boolean isFlag116();
    boolean isFlag117();
    boolean isFlag118();
    boolean isFlag119();
    boolean isFlag120();
    boolean isFlag121();
    int getIntFlag29();
    boolean isFlag122();
    boolean isFlag123();
    boolean isFlag124();
    boolean isFlag125();
    boolean isFlag126();
    boolean isFlag127();
    boolean isFlag128();
    String getStringFlag13();
    /**
     * Declaration order in an interface carries no meaning to the language, so moving a
     * declaration changes nothing for callers or implementors. Renaming or removing one does
     * matter, because every caller and every implementing class binds to the exact name and return
     * type.
     */
    boolean isFlag129();
    boolean isFlag130();
    int getIntFlag30();
    String getStringFlag14();
    boolean isFlag131();
    boolean isFlag132();
    int getIntFlag31();
    int getIntFlag32();
    boolean isFlag133();
    boolean isFlag134();
    boolean isFlag135();
    boolean isFlag136();
    boolean isFlag137();
    boolean isFlag138();
    int getIntFlag33();
    int getIntFlag34();
    boolean isFlag139();
    String getStringFlag15();
    boolean isFlag140();
    boolean isFlag141();
    int getIntFlag35();
    boolean isFlag142();
    boolean isFlag143();
    boolean isFlag144();
    boolean isFlag145();
    boolean isFlag146();
    boolean isFlag147();
    boolean isFlag148();
    boolean isFlag149();
    boolean isFlag150();
    boolean isFlag151();
    boolean isFlag152();
    int getIntFlag36();
    boolean isFlag153();
    boolean isFlag154();
    int getIntFlag37();
    boolean isFlag155();
    boolean isFlag156();
    int getIntFlag38();
    boolean isFlag157();
    long getLongFlag6();
    boolean isFlag158();
    int getIntFlag39();
    int getIntFlag40();
    boolean isFlag159();
    boolean isFlag160();
    String getStringFlag16();
    boolean isFlag161();
    boolean isFlag162();
    boolean isFlag163();
    boolean isFlag164();
    boolean isFlag165();
    boolean isFlag166();
    boolean isFlag167();
    boolean isFlag168();
    boolean isFlag169();
    boolean isFlag170();
    boolean isFlag171();
    boolean isFlag172();
    boolean isFlag173();
    boolean isFlag174();
    boolean isFlag175();
    boolean isFlag176();
    boolean isFlag177();
    boolean isFlag178();
    boolean isFlag179();
    boolean isFlag180();
    int getIntFlag41();
    boolean isFlag181();
    boolean isFlag182();
    boolean isFlag183();
    int getIntFlag42();
    int getIntFlag43();
    boolean isFlag184();
    boolean isFlag185();
    boolean isFlag186();
    boolean isFlag187();
    boolean isFlag188();
    boolean isFlag189();
    boolean isFlag190();
    int getIntFlag44();
    boolean isFlag191();
    boolean isFlag192();
    boolean isFlag193();
    boolean isFlag194();
    boolean isFlag195();
    boolean isFlag196();
    boolean isFlag197();
    boolean isFlag198();
    boolean isFlag199();
    boolean isFlag200();
    int getIntFlag45();
    boolean isFlag201();
    int getIntFlag46();
    boolean isFlag202();
    boolean isFlag203();
    String getStringFlag17();
    boolean isFlag204();
    int getIntFlag47();
    boolean isFlag205();
    /**
     * Changing a return type, such as int to long, breaks both sides. Implementations must change
     * their override, and already compiled callers must be rebuilt, since the JVM method
     * descriptor includes the return type.
     */
    boolean isFlag206();
    boolean isFlag207();
    boolean isFlag208();
    long getLongFlag7();
    boolean isFlag209();
    boolean isFlag210();
    boolean isFlag211();
    boolean isFlag212();
    boolean isFlag213();
    boolean isFlag214();
    int getIntFlag48();
    int getIntFlag49();
    boolean isFlag215();
    boolean isFlag216();
    boolean isFlag217();
    boolean isFlag218();
    boolean isFlag219();
    String getStringFlag18();
    boolean isFlag220();
    boolean isFlag221();
    boolean isFlag222();
    boolean isFlag223();
    boolean isFlag224();
    boolean isFlag225();
    boolean isFlag226();
    boolean isFlag227();
    boolean isFlag228();
    boolean isFlag229();
    boolean isFlag230();
    int getIntFlag50();
    boolean isFlag231();
    boolean isFlag232();
    boolean isFlag233();
    int getIntFlag51();
    boolean isFlag234();
    boolean isFlag235();
    int getIntFlag52();
    boolean isFlag236();
    boolean isFlag237();
    int getIntFlag53();
    boolean isFlag238();
    String getStringFlag19();
    int getIntFlag54();
    boolean isFlag239();
    int getIntFlag55();
    int getIntFlag56();
    int getIntFlag57();
    long getLongFlag8();
    boolean isFlag240();
    boolean isFlag241();
    boolean isFlag242();
    boolean isFlag243();
    int getIntFlag58();
    boolean isFlag244();
    boolean isFlag245();
    boolean isFlag246();
    String getStringFlag20();
    boolean isFlag247();
    boolean isFlag248();
    int getIntFlag59();
    boolean isFlag249();
    boolean isFlag250();
    boolean isFlag251();
    boolean isFlag252();
    boolean isFlag253();
    boolean isFlag254();
    /**
     * getStringFlag21 is the highest String number here, so a new String accessor following the
     * per-type sequence would be getStringFlag22.
     */
    String getStringFlag21();
    boolean isFlag255();
    boolean isFlag256();
    boolean isFlag257();
    boolean isFlag258();
    boolean isFlag259();
    boolean isFlag260();
    boolean isFlag261();
    boolean isFlag262();
    boolean isFlag263();
    boolean isFlag264();
    boolean isFlag265();
    boolean isFlag266();
    boolean isFlag267();
    boolean isFlag268();
    boolean isFlag269();
    int getIntFlag60();
    boolean isFlag270();
    boolean isFlag271();
    /**
     * getLongFlag9 ends the long sequence, and getIntFlag62 below ends the int sequence.
     */
    long getLongFlag9();
    int getIntFlag61();
    boolean isFlag272();
    boolean isFlag273();
    boolean isFlag274();
    boolean isFlag275();
    boolean isFlag276();
    int getIntFlag62();
    /**
     * isFlag277 is the highest boolean number. No accessor here has a body, so every value
     * returned comes from the implementing class, such as the FlagSettingsImpl built by Factory.
     */
    boolean isFlag277();
}
