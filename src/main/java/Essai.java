/**
 * The log category of DisplayableNode and EssaiBig.
 */
public class Essai {
}
