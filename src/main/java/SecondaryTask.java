/**
 * Made by Browser.loadFeatures when switch 1 is on. Nothing calls it.
 */
public class SecondaryTask
{
}
