<?xml version="1.0" encoding="UTF-8"?>
<?name Etiketter per lag?>
<?description Etiketter, en per lag?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/labels.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="labels">
			<xsl:with-param name="rows" select="$clubs/Teams/Team"/>
		</xsl:call-template>
	</xsl:template>

	<xsl:template match="Team" mode="label">
		<fo:block font-weight="bold"><xsl:value-of select="@name"/></fo:block>
		<fo:block><xsl:value-of select="@categoryName"/></fo:block>
		<fo:block><xsl:value-of select="../../@name"/></fo:block>
		<fo:block><xsl:value-of select="Admin/@name"/></fo:block>
	</xsl:template>
</xsl:stylesheet>
