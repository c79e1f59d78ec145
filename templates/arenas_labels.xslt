<?xml version="1.0" encoding="UTF-8"?>
<?name Planskyltar?>
<?description En skylt per plan?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="*[@name][not(self::CupPrintSettings)]">
			<fo:block font-size="40pt" font-weight="bold" text-align="center" space-before="3cm">
				<xsl:if test="position() &gt; 1">
					<xsl:attribute name="break-before">page</xsl:attribute>
				</xsl:if>
				<xsl:value-of select="@name"/>
			</fo:block>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
