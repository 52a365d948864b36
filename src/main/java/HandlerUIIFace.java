/**
 * What AppConfig calls once the settings are read.
 */
public interface HandlerUIIFace
{
  void loadFeatures();

  void initialize();
}
