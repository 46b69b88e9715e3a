// Stand-in for the game's server entry (intermediary class_642): the address of the joined server.
package net.minecraft;

public class class_642 {

    public String field_3761;

    public class_642(String address) {
        field_3761 = address;
    }
}
