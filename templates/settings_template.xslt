<?xml version="1.0" encoding="UTF-8"?>
<!--
	PrintTemplate.getSettings appends a template's own xsl:template name="settings" to this
	stylesheet and runs it on the report data, so a settings block may build its choices from the
	data. The result is the settings element that the named template writes.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:call-template name="settings"/>
	</xsl:template>
</xsl:stylesheet>
