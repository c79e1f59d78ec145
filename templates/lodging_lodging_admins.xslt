<?xml version="1.0" encoding="UTF-8"?>
<?name Lagledare per boende?>
<?description Ledarna för lagen som bor i varje boende?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Lagledare per boende</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Lodging">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Stays/Stay/Clubs/Club/Teams/Team/TeamAdmins/Admin"/>
				<xsl:with-param name="cols" select="'^Club/name ^Team/name name role phone email'"/>
				<xsl:with-param name="widths" select="'3 3 3 1 2 3'"/>
				<xsl:with-param name="heads">Klubb|Lag|Namn|Roll|Telefon|E-post</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
