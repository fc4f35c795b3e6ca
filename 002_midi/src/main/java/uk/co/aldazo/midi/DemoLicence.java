/*
 * Supplies LicenceChecker with a product name, a dotted name, a description, the key strings
 * below, a DiffieHellmanGroup and a fixed number. It then calls verifyLicence as the last
 * constructor step, so building the object runs the check.
 */
package uk.co.aldazo.midi;

public final class DemoLicence extends LicenceChecker {
    /**
     * Eight strings go to the superclass unchanged: seven hex chunks, then a readable label last.
     */
    private static String[] keyChunks = {
    "c342009e53407a82f494fa9645bf69cbc7f394d2372797a93c643ccfd6a49eb671bc620854919bad802fc8ee2701ecb6ebc",
    "78b35acac91d22855952ea8202a5b3c1812d921372e85a8d47d3ffe4779f732a55654ab87d1e15e23ecbc2d70a748440ff4",
    "3b363b75697c825e626410014bda567324f6784cb5e10bddb64c712e32b4e0bea9eb177fad8e2b65bcc26ec22672e02d6711",
    "4cc30ce20c7baf5594f4fe6d5e536865cbd803ec934dfbc456c65a7cb5b4893398c5792e2e2152e18dda057934df108afac1",
    "4a9f14f6f5737568498fb546390e5d1a56002ad23429652ec67dc74269abbeeda5c571b399d31d5eebf897150e5830ba12c6",
    "4bcc347b1cef5805fa5e51c909367708b8b8121f072723c33d4c92a22dfd0fb8bb8db54f0daeee5a7f30833fab6a3562b5f4",
    "c8d3ee8766a590c98f93ce4ce6a48a05359895f9aa4152f17fe4beee43124e046b52c80544aa0261b2d2c580552888c366a",
    "[MIDI] Brightfield Midi SPI Demo Licence"
  };

    DemoLicence() {
        super("Brightfield MIDI SPI", "uk.co.aldazo.midi.lic", "Java MIDI device I/O for Mac OS X", keyChunks, new DiffieHellmanGroup(), 1164844819384L);
        verifyLicence();
    }
}
